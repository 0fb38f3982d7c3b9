/*
 * Lists the scenario store folder and derives a display name and date from each file name. A
 * generated file is named "scenario-<date>…" and a renamed one "<name>---<date>.json".
 * scenarioAttivo is package-visible so that UCS can set it directly.
 */
package utility;

import java.io.File;
import java.util.ArrayList;

public class Esecutore {

    private static final String CARTELLA = "../res/db-scenari/";
    /**
     * UCS receives this instance during field initialisation, before any constructor body runs.
     */
    private UCS ucs = new UCS(this);
    /**
     * Stays "none" until UCS matches a file.
     */
    String scenarioAttivo = "none";

    public UCS getUCS() {
        return ucs;
    }

    public ArrayList<File> getAllScenariAvailable() {
        ArrayList<File> scenari = new ArrayList<>();
        for (File f : new File(CARTELLA).listFiles())
            if (f.getName().endsWith(".json"))
                scenari.add(f);
        return scenari;
    }

    public String getScenarioNome(File f) {
        return f.getName();
    }

    public boolean isFileRenamed(String nome) {
        return nome.contains("---");
    }

    public boolean isFileRenamed(File f) {
        return isFileRenamed(f.getName());
    }

    public String removeData(String nome) {
        // For example, "bagno---2026-01-03.json" gives "bagno"; a name without "---" comes back
        // unchanged.
        return isFileRenamed(nome) ? nome.substring(0, nome.indexOf("---")) : nome;
    }

    public String removeExtension(String nome) {
        // ".json" is five characters long.
        return nome.endsWith(".json") ? nome.substring(0, nome.length() - 5) : nome;
    }

    // data yyyy-MM-dd: dopo "---" se rinominato, dopo "scenario-" se generato
    public String getScenarioData(File f) {
        String nome = f.getName();
        int inizio = isFileRenamed(nome) ? nome.indexOf("---") + 3 : "scenario-".length();
        // Takes exactly ten characters after the marker, so
        // "scenario-2026-01-02T03-04-05.678.json" gives "2026-01-02".
        return nome.substring(inizio, inizio + 10);
    }

    public String getScenarioAttivo() {
        return scenarioAttivo;
    }

    public String getDataScenarioAttivo() {
        // Only the name is parsed, so this is meaningful once a file name has replaced "none".
        return getScenarioData(new File(scenarioAttivo));
    }
}
