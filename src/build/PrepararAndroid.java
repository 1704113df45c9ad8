// Passo de build (generate-sources): desempacota as AARs, compila os recursos com o aapt do Debian
// e prepara o que o Robolectric lê. Uso: java src/build/PrepararAndroid.java <raiz> <android-all.jar>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepararAndroid {
    static Path raiz, alvo;
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] a) throws Exception {
        raiz = Paths.get(a[0]).toAbsolutePath();
        alvo = raiz.resolve("target");
        List<Path> principais = lista("aars-main.txt"), testes = lista("aars-test.txt");
        testes.removeAll(principais);
        List<Path> resLibs = new ArrayList<>();
        for (Path aar : principais) resLibs.addAll(desempacotar(aar, alvo.resolve("classes")));
        for (Path aar : testes) desempacotar(aar, alvo.resolve("test-classes"));

        Path stub = stubFramework(resLibs, a[1]);
        Path gerado = alvo.resolve("generated-sources/aapt");
        apagar(gerado);
        Files.createDirectories(gerado);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        for (Path r : resLibs) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.addAll(List.of("-A", "src/main/assets", "-I", FRAMEWORK, "-I", stub.toString(),
            "-J", gerado.toString(), "-F", alvo.resolve("resources.ap_").toString()));
        rodar(cmd);

        Path rGerado = gerado.resolve("br/com/ea2/captool/R.java");
        String r = Files.readString(rGerado);
        conferirIds(Files.readString(raiz.resolve("src/main/java/br/com/ea2/captool/R.java")), r);
        apagar(gerado);
        rDasBibliotecas(r);

        Path cfg = alvo.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + raiz.resolve("src/main/AndroidManifest.xml")
            + "\nandroid_merged_assets=" + raiz.resolve("src/main/assets")
            + "\nandroid_resource_apk=" + alvo.resolve("resources.ap_")
            + "\nandroid_custom_package=br.com.ea2.captool\n");
    }

    static List<Path> lista(String nome) throws IOException {
        String s = Files.readString(alvo.resolve(nome)).trim();
        List<Path> l = new ArrayList<>();
        for (String p : s.split(File.pathSeparator)) if (!p.isBlank()) l.add(Paths.get(p));
        return l;
    }

    /** Extrai classes.jar e libs/*.jar em [destino]; copia res/ adaptado ao aapt v1. */
    static List<Path> desempacotar(Path aar, Path destino) throws IOException {
        String nome = aar.getFileName().toString().replace(".aar", "");
        Path res = alvo.resolve("aar/" + nome + "/res");
        Path marca = alvo.resolve("aar/" + nome + "/.feito-" + destino.getFileName());
        boolean temRes = false;
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                if (e.getName().startsWith("res/") && !e.isDirectory()) temRes = true;
            }
            if (Files.exists(marca)) return temRes ? List.of(res) : List.of();
            apagar(res.getParent());
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            // Os .kotlin_module ficam: sem eles o kotlinc não acha as funções de extensão.
                            if (c.isDirectory() || (c.getName().startsWith("META-INF/")
                                && !c.getName().endsWith(".kotlin_module"))) continue;
                            Path p = destino.resolve(c.getName());
                            Files.createDirectories(p.getParent());
                            Files.copy(jar, p, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (n.startsWith("res/")) {
                    Path p = res.resolve(n.substring(4));
                    Files.createDirectories(p.getParent());
                    byte[] b = z.getInputStream(e).readAllBytes();
                    if (n.endsWith(".xml")) b = adaptar(n, new String(b, "UTF-8")).getBytes("UTF-8");
                    Files.write(p, b);
                }
            }
        }
        Files.createDirectories(marca.getParent());
        Files.writeString(marca, "");
        return temRes ? List.of(res) : List.of();
    }

    /** Formas do aapt2 que o aapt v1 não lê. */
    static String adaptar(String nome, String s) {
        if (nome.startsWith("res/values")) {
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>[^<]*</id>", "<item type=\"id\" name=\"$1\"/>");
            s = s.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
        } else {
            s = s.replace("\"@id/", "\"@+id/");
        }
        return s;
    }

    /** Recursos do framework usados pelas bibliotecas e ausentes no framework-res da API 29,
     *  declarados com os ids reais (lidos do android.R do android-all) num pacote "android". */
    static Path stubFramework(List<Path> resLibs, String androidAll) throws Exception {
        Set<String> existentes = new HashSet<>();
        Matcher m = Pattern.compile("spec resource 0x01[0-9a-f]{6} android:(\\w+)/(\\w+)")
            .matcher(saida(List.of("aapt", "dump", "resources", FRAMEWORK)));
        while (m.find()) existentes.add(m.group(1) + "/" + m.group(2));
        Set<String> usados = new TreeSet<>();
        Pattern ref = Pattern.compile("[@?]android:(attr/|color/)?(\\w+)|name=\"android:(\\w+)\"");
        for (Path r : resLibs) {
            try (Stream<Path> arqs = Files.walk(r)) {
                for (Path p : arqs.filter(Files::isRegularFile).filter(x -> x.toString().endsWith(".xml")).toList()) {
                    Matcher u = ref.matcher(Files.readString(p));
                    while (u.find()) {
                        if (u.group(3) != null) usados.add("attr/" + u.group(3));
                        else usados.add((u.group(1) == null ? "attr/" : u.group(1)) + u.group(2));
                    }
                }
            }
        }
        ClassLoader cl = new java.net.URLClassLoader(new java.net.URL[]{Paths.get(androidAll).toUri().toURL()}, null);
        StringBuilder valores = new StringBuilder("<resources>\n"), publicos = new StringBuilder("<resources>\n");
        for (String u : usados) {
            if (existentes.contains(u)) continue;
            String tipo = u.substring(0, u.indexOf('/')), nome = u.substring(u.indexOf('/') + 1);
            int id;
            try { id = cl.loadClass("android.R$" + tipo).getField(nome).getInt(null); }
            catch (ReflectiveOperationException e) { continue; }
            valores.append(tipo.equals("attr") ? "<attr name=\"" + nome + "\" format=\"float\"/>\n"
                : "<color name=\"" + nome + "\">#ff808080</color>\n");
            publicos.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", tipo, nome, id));
        }
        Path dir = alvo.resolve("framework-stub");
        apagar(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/valores.xml"), valores + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), publicos + "</resources>\n");
        Files.writeString(dir.resolve("AndroidManifest.xml"),
            "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = dir.resolve("stub.apk");
        rodar(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
            "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** Falha se um id do R.java versionado difere do que o aapt deu (recurso que não existe fica fora). */
    static void conferirIds(String versionado, String gerado) {
        Map<String, String> ids = campos(gerado);
        List<String> erros = new ArrayList<>();
        campos(versionado).forEach((k, v) -> {
            if (ids.containsKey(k) && !v.equals(ids.get(k))) erros.add(k + " = " + v + " no R.java, " + ids.get(k) + " no aapt");
        });
        if (!erros.isEmpty()) throw new IllegalStateException("ids divergentes:\n" + String.join("\n", erros));
    }

    static Map<String, String> campos(String r) {
        Map<String, String> m = new HashMap<>();
        String classe = "";
        for (String linha : r.split("\n")) {
            Matcher c = Pattern.compile("class (\\w+)").matcher(linha);
            if (c.find()) classe = c.group(1);
            Matcher f = Pattern.compile("static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);").matcher(linha);
            if (f.find()) m.put(classe + "." + f.group(1), String.valueOf(Long.decode(f.group(2)).intValue()));
        }
        return m;
    }

    /** Cada pacote de biblioteca cujas classes leem o próprio R recebe uma cópia do R gerado. */
    static void rDasBibliotecas(String r) throws Exception {
        Path classes = alvo.resolve("classes");
        Set<String> pacotes = new TreeSet<>();
        Pattern uso = Pattern.compile("((?:[a-z][a-z0-9_]*/)+)R\\$");
        try (Stream<Path> arqs = Files.walk(classes)) {
            for (Path p : arqs.filter(x -> x.toString().endsWith(".class")).toList()) {
                if (p.startsWith(classes.resolve("br"))) continue;
                Matcher m = uso.matcher(new String(Files.readAllBytes(p), "ISO-8859-1"));
                while (m.find()) {
                    String pk = m.group(1).substring(0, m.group(1).length() - 1);
                    if (pk.indexOf('/') < 0) continue;   // android/R: o do framework
                    // O byte de tamanho antes do nome, no pool de constantes, pode parecer uma letra.
                    if (!Files.isDirectory(classes.resolve(pk.substring(0, pk.indexOf('/'))))) pk = pk.substring(1);
                    pacotes.add(pk);
                }
            }
        }
        pacotes.remove("br/com/ea2/captool");
        Path fontes = alvo.resolve("r-bibliotecas");
        String assinatura = Integer.toHexString((r + pacotes).hashCode());
        if (Files.exists(fontes.resolve(assinatura))) return;
        apagar(fontes);
        List<File> arquivos = new ArrayList<>();
        for (String pk : pacotes) {
            Path f = fontes.resolve(pk + "/R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, r.replace("package br.com.ea2.captool;", "package " + pk.replace('/', '.') + ";"));
            arquivos.add(f.toFile());
        }
        javax.tools.JavaCompiler jc = javax.tools.ToolProvider.getSystemJavaCompiler();
        try (javax.tools.StandardJavaFileManager fm = jc.getStandardFileManager(null, null, null)) {
            boolean ok = jc.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn"), null,
                fm.getJavaFileObjectsFromFiles(arquivos)).call();
            if (!ok) throw new IllegalStateException("falha ao compilar os R das bibliotecas");
        }
        Files.writeString(fontes.resolve(assinatura), "");
    }

    static String saida(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String s = new String(p.getInputStream().readAllBytes(), "UTF-8");
        if (p.waitFor() != 0) throw new IllegalStateException(cmd + " falhou:\n" + s);
        return s;
    }

    static void rodar(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(raiz.toFile()).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + " falhou");
    }

    static void apagar(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(x);
        }
    }
}
