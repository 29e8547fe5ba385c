package com.valtezo.app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtezo.app.Config;
import com.valtezo.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-app exam viewer — never hands the URL to other apps.
 *
 * PDFs:   downloaded privately to the cache dir, then rendered page-by-page
 *         with PdfRenderer wrapped in a Bitmap + ImageView, and scrolled
 *         vertically inside THIS activity. No intent leaves the app.
 * Images: loaded directly into the same scroller.
 */
public class ExamViewerActivity extends AppCompatActivity {

    public static final String EXTRA_URL   = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_EXT   = "ext";

    private final List<Bitmap> pages = new ArrayList<>();
    private PagesAdapter adapter;
    private ProgressBar loading;
    private TextView status;
    /** Written on the pool thread, read in onDestroy on the main thread. */
    private volatile File cached;
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_viewer);

        // Block screenshots and screen recording.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                             WindowManager.LayoutParams.FLAG_SECURE);

        String url   = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String ext   = getIntent().getStringExtra(EXTRA_EXT);

        ((TextView) findViewById(R.id.topTitle)).setText(title == null ? "Épreuve" : title);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        loading = findViewById(R.id.viewerLoading);
        status  = findViewById(R.id.viewerStatus);
        RecyclerView list = findViewById(R.id.pagesList);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PagesAdapter();
        list.setAdapter(adapter);

        if (url == null || url.isEmpty()) { fail("Épreuve introuvable."); return; }

        pool.execute(() -> download(url, ext));
    }

    /**
     * Runs on the single-thread pool, never on the main thread; every UI change from here goes
     * through main.post.
     */
    private void download(String url, String ext) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(Config.TIMEOUT_MS);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("User-Agent", "ValteZoApp/3.0 (Android)");
            int code = conn.getResponseCode();
            // Only an exact 200 is accepted, so a 206 or any other 2xx also ends in the error
            // message, with the code shown.
            if (code != HttpURLConnection.HTTP_OK) { main.post(() -> fail("Épreuve indisponible (code " + code + ").")); return; }

            // Own cache area only → not openable by other apps.
            File dir = getCacheDir();
            // The timestamp keeps each opening in its own file; ext comes from the intent and goes
            // into the name unchanged.
            File target = new File(dir, "epreuve_" + System.currentTimeMillis()
                    + "." + (ext == null ? "pdf" : ext));
            // Because ext is part of the file name, a value holding separators could move the file
            // out of the cache dir; this check makes sure the resolved parent is exactly the cache
            // dir.
            if (!dir.getCanonicalFile().equals(target.getCanonicalFile().getParentFile())) {
                main.post(() -> fail("Épreuve introuvable."));
                return;
            }
            // Assigned before the copy starts, so onDestroy also deletes a file that was only
            // partly written.
            cached = target;
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(cached)) {
                byte[] buf = new byte[16384]; int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
            // onDestroy may have run before cached was set: the file is then deleted here.
            if (pool.isShutdown()) { cached.delete(); return; }

            // Only the extension decides PDF or image, and case does not matter; a null ext was
            // saved as ".pdf" but still goes to renderImage.
            if ("pdf".equalsIgnoreCase(ext)) renderPdf();
            else renderImage();
        } catch (Exception e) {
            main.post(() -> fail("Impossible d'ouvrir l'épreuve (" + (e.getMessage() == null ? "erreur réseau" : e.getMessage()) + ")."));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Render each PDF page to a Bitmap and stream it into the list. */
    private void renderPdf() {
        ParcelFileDescriptor pfd = null; PdfRenderer r = null;
        try {
            pfd = ParcelFileDescriptor.open(cached, ParcelFileDescriptor.MODE_READ_ONLY);
            r = new PdfRenderer(pfd);
            int count = r.getPageCount();
            // Width is capped at 1400 px to bound memory; at 1400 px, an A4 page (ratio about
            // 1.414) gives a bitmap of about 1979 px height, near 11 MB in ARGB_8888. Every page
            // stays in memory, so together they take at most half the heap: a long document gets
            // narrower pages.
            int targetWidth = Math.min(getResources().getDisplayMetrics().widthPixels, 1400);
            long perPage = Runtime.getRuntime().maxMemory() / 2 / Math.max(count, 1);

            for (int i = 0; i < count; i++) {
                PdfRenderer.Page page = r.openPage(i);
                int w = (int) Math.min(targetWidth, Math.sqrt(perPage / 4.0 * page.getWidth() / page.getHeight()));
                int h = (int) (w * ((float) page.getHeight() / page.getWidth()));
                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // PdfRenderer leaves areas without content transparent, so the bitmap is first
                // filled with opaque white.
                bmp.eraseColor(Color.WHITE);
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                // The lambda needs an effectively final copy of the loop index.
                int index = i;
                main.post(() -> {
                    pages.add(bmp);
                    adapter.notifyItemInserted(pages.size() - 1);
                    loading.setVisibility(View.GONE);
                    status.setText("Page " + (index + 1) + " / " + count);
                    status.setVisibility(View.VISIBLE);
                });
            }
        } catch (Exception e) {
            main.post(() -> fail("Ce document ne peut pas être affiché."));
        } finally {
            // The renderer is closed before the descriptor it reads from.
            if (r   != null) try { r.close();   } catch (Exception ignored) {}
            if (pfd != null) try { pfd.close(); } catch (Exception ignored) {}
        }
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView image;
        VH(@NonNull View v) { super(v); image = v.findViewById(R.id.pageImage); }
    }

    private class PagesAdapter extends RecyclerView.Adapter<VH> {
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_pdf_page, p, false));
        }
        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            h.image.setImageBitmap(pages.get(pos));
        }
        @Override public int getItemCount() { return pages.size(); }
    }

    private void renderImage() {
        try {
            Bitmap bmp = BitmapFactory.decodeFile(cached.getAbsolutePath());
            if (bmp == null) { main.post(() -> fail("Image illisible.")); return; }
            // Only one bitmap is ever added here, so index 0 is its insert position.
            main.post(() -> { pages.add(bmp); adapter.notifyItemInserted(0); loading.setVisibility(View.GONE); });
        } catch (Exception e) { main.post(() -> fail("Image illisible.")); }
    }

    private void fail(String msg) {
        loading.setVisibility(View.GONE);
        status.setVisibility(View.VISIBLE);
        status.setText(msg);
    }

    @Override
    protected void onDestroy() {
        // Remove the private copy when leaving.
        if (cached != null && cached.exists()) cached.delete();
        // Bitmaps are recycled only after the activity is leaving, so no ImageView still draws
        // them; a post still queued on the pool is dropped by shutdownNow.
        for (Bitmap b : pages) if (b != null && !b.isRecycled()) b.recycle();
        pages.clear();
        pool.shutdownNow();
        super.onDestroy();
    }
}
