// Build step (run by gmavenplus in generate-sources): unpacks the AARs, links all resources
// with aapt into R and target/resources.ap_, writes each library's own R, and Robolectric's
// test config.
import java.util.zip.ZipFile

def t = project.build.directory
def unzip = { File f, File dest -> new ZipFile(f).withCloseable { z ->
    z.entries().findAll { !it.directory }.each { e ->
        def o = new File(dest, e.name); o.parentFile.mkdirs(); o.bytes = z.getInputStream(e).bytes } } }
def res = []
def libs = [:].withDefault { [] }
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def d = new File("$t/aar/${a.groupId}_${a.artifactId}")
    unzip(a.file, d)
    def out = new File(a.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
    ([new File(d, 'classes.jar')] + (new File(d, 'libs').listFiles() ?: [])).findAll { it.exists() }.each { unzip(it, out) }
    if (a.scope == 'test') return
    def r = new File(d, 'res')
    if (r.exists()) {
        res << r
        r.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def s = f.text, p = f.parentFile.name
            if (p.startsWith('values')) {
                s = s.replaceAll(/<id name=("[^"]+")\s*\/>/, '<item type="id" name=$1/>')
                     .replaceAll(/(?s)<attr\b[^>]*?name="(android:[^"]+)"[^>]*?(?:\/>|>.*?<\/attr>)/, '<attr name="$1"/>')
                     .replaceAll(/(?s)<declare-styleable.*?<\/declare-styleable>/) { String b ->
                         def seen = [] as Set
                         b.replaceAll(/(?s)<attr\b[^>]*?name="([^"]+)"[^>]*?(?:\/>|>.*?<\/attr>)/) { m, n -> seen.add(n) ? m : '' } }
            } else if (p.startsWith('layout')) s = s.replace('"@id/', '"@+id/')
            f.text = s
        }
    }
    def txt = new File(d, 'R.txt')
    if (txt.exists()) libs[(new File(d, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]] += txt.readLines()
}
def gen = new File("$t/generated-sources/r"), sym = new File("$t/r")
gen.mkdirs(); sym.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', "$project.basedir/src/main/AndroidManifest.xml",
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', "$project.basedir/src/main/res"] +
          res.collectMany { ['-S', it.path] } + ['-J', gen.path, '--custom-package', 'com.lorvidor', '--output-text-symbols', sym.path, '-F', "$t/resources.ap_"]
def p = cmd.execute(); def err = p.err.text
if (p.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")
def ids = [:]
new File(sym, 'R.txt').eachLine { l -> def w = l.split(' ', 4); ids["${w[1]} ${w[2]}"] = w[3] }
libs.each { pkg, lines ->
    def byType = lines.collect { it.split(' ', 4) }.findAll { ids["${it[1]} ${it[2]}"] }.groupBy { it[1] }
    def java = "package $pkg;\npublic final class R {\n" + byType.collect { type, ws ->
        "public static final class $type {\n" + ws.unique { it[2] }.collect { w ->
            def v = ids["${w[1]} ${w[2]}"]
            w[0] == 'int[]' ? "public static int[] ${w[2]} = new int[] $v;" : "public static int ${w[2]} = $v;"
        }.join('\n') + '\n}' }.join('\n') + '\n}\n'
    def f = new File(gen, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs(); f.text = java
}
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=$project.basedir/src/main/AndroidManifest.xml\nandroid_resource_apk=$t/resources.ap_\nandroid_custom_package=com.lorvidor\n"
