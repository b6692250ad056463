/*
 * Copies the jar named by the first argument into the second, one entry at a time. Each class file
 * is rewritten so that every type name under org/jetbrains/kotlin/com/intellij/ points to
 * com/intellij/ instead. Every other entry is copied byte for byte.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * The published kotlin-android-extensions jar is built for kotlin-compiler-embeddable
 * (org.jetbrains.kotlin.com.intellij.*); kotlin-maven-plugin runs kotlin-compiler (com.intellij.*).
 * Usage: java -cp asm.jar:asm-commons.jar Unshade.java in.jar out.jar
 */
@SuppressWarnings("deprecation")
public class Unshade {
    public static void main(String[] args) throws Exception {
        String prefix = "org/jetbrains/kotlin/com/intellij/";
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Only names with the whole prefix lose their leading org/jetbrains/kotlin/, so
                // org/jetbrains/kotlin/com/intellij/A becomes com/intellij/A. Other
                // org/jetbrains/kotlin/ names are kept.
                return name.startsWith(prefix) ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // With flags 0 the writer computes no frames or stack sizes. It writes back
                    // the ones the reader passes through, with their type names remapped.
                    ClassWriter w = new ClassWriter(0);
                    new ClassReader(b).accept(new ClassRemapper(w, remapper), 0);
                    b = w.toByteArray();
                }
                // The new entry carries only the name. The output stream works out the size, CRC
                // and compression for the rewritten bytes instead of reusing the old entry's
                // values.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(b);
                out.closeEntry();
            }
        }
    }
}
