/*
 * Draws a round avatar with up to two initials (first letters of the first two words of the name,
 * "?" when blank) in white on a circle whose colour the name picks from a small palette, so the
 * same name always gets the same colour.
 */
package com.valtezo.app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.ImageView;

import java.util.Locale;

public final class InitialsAvatar {

    private static final int SIZE_PX = 128;
    private static final int[] PALETTE = {
            0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B, 0xFF3949AB
    };

    private InitialsAvatar() {}

    public static void applyTo(ImageView view, String name) {
        String initials = initials(name);
        Bitmap bmp = Bitmap.createBitmap(SIZE_PX, SIZE_PX, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        int hash = name != null ? name.trim().hashCode() : 0;
        circle.setColor(PALETTE[(hash & 0x7fffffff) % PALETTE.length]);
        canvas.drawCircle(SIZE_PX / 2f, SIZE_PX / 2f, SIZE_PX / 2f, circle);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextSize(SIZE_PX * 0.4f);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextAlign(Paint.Align.CENTER);
        // Centre vertical : la ligne de base descend de la moitié de la hauteur du texte.
        float baseline = SIZE_PX / 2f - (text.descent() + text.ascent()) / 2f;
        canvas.drawText(initials, SIZE_PX / 2f, baseline, text);

        view.setImageBitmap(bmp);
    }

    private static String initials(String name) {
        if (name == null || name.trim().isEmpty()) return "?";
        StringBuilder sb = new StringBuilder();
        String[] words = name.trim().split("\\s+");
        for (int i = 0; i < words.length && i < 2; i++) {
            sb.append(words[i], 0, words[i].offsetByCodePoints(0, 1));
        }
        return sb.toString().toUpperCase(Locale.ROOT);
    }
}
