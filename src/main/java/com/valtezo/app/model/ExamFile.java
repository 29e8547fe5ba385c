/*
 * Holds one downloadable exam paper parsed from a JSON object; the year and class come from the
 * caller, not from the JSON. Being Serializable, it can be passed as an Intent extra.
 */
package com.valtezo.app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ExamFile implements Serializable {

    public String nom;
    public String fichier;
    public String ext;
    public String url;
    public long taille;
    public String annee;
    public String classe;

    public static ExamFile fromJson(JSONObject o, String annee, String classe) {
        ExamFile e = new ExamFile();
        e.nom = o.optString("nom", "Épreuve");
        e.fichier = o.optString("fichier", "");
        // Lowercased so that "PDF" or "PNG" from the server still match isPdf and isImage; a
        // missing ext counts as pdf.
        e.ext = o.optString("ext", "pdf").toLowerCase();
        e.url = o.optString("url", "");
        e.taille = o.optLong("taille", 0);
        e.annee = annee;
        e.classe = classe;
        return e;
    }

    public boolean isPdf() { return "pdf".equals(ext); }
    public boolean isImage() { return "jpg".equals(ext) || "jpeg".equals(ext) || "png".equals(ext); }
}
