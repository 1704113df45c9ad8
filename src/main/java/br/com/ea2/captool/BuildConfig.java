package br.com.ea2.captool;

/**
 * Constantes de build do CapTool. Geradas pelo AGP e lidas pelo codigo.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "br.com.ea2.captool";
    public static final String BUILD_TYPE = "debug";
    public static final String SERVIDOR_PADRAO = "https://servidor.exemplo.example";
    public static final String VERSAO_CONSENTIMENTO = "2026-10";
    public static final String URL_ATUALIZACAO = "https://servidor.exemplo.example/captool-latest.json";
    public static final int VERSION_CODE = 37;
    public static final String VERSION_NAME = "0.18.1";
}
