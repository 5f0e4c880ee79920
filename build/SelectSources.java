import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

/**
 * Copies the .java and .kt files of each source root into one folder, leaving out those named in the
 * exclusion list, so that kotlinc and javac both compile the same selection.
 * Run as a single-file program: java SelectSources.java <excluded.txt> <outDir> <srcRoot>...
 * excluded.txt: one path per line, relative to its source root (e.g. com/ws/utils/Util.java);
 * a line ending in '/' names a whole folder; '#' starts a comment. Missing roots are skipped.
 */
public class SelectSources {
    public static void main(String[] args) throws IOException {
        Set<String> files = new HashSet<>();
        List<String> dirs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String s = line.replaceAll("#.*", "").trim();
            if (s.isEmpty()) continue;
            if (s.endsWith("/")) dirs.add(s); else files.add(s);
        }
        Path out = Paths.get(args[1]);
        Set<Path> wanted = new HashSet<>();
        for (int i = 2; i < args.length; i++) {
            Path root = Paths.get(args[i]);
            if (!Files.isDirectory(root)) continue;
            List<Path> srcs;
            try (Stream<Path> s = Files.walk(root)) {
                srcs = s.filter(p -> p.toString().endsWith(".java") || p.toString().endsWith(".kt"))
                        .collect(Collectors.toList());
            }
            for (Path src : srcs) {
                String rel = root.relativize(src).toString().replace(File.separatorChar, '/');
                if (files.contains(rel) || dirs.stream().anyMatch(rel::startsWith)) continue;
                Path target = out.resolve(rel);
                wanted.add(target);
                byte[] bytes = Files.readAllBytes(src);
                if (Files.exists(target) && Arrays.equals(Files.readAllBytes(target), bytes)) continue;
                Files.createDirectories(target.getParent());
                Files.write(target, bytes);
            }
        }
        if (!Files.isDirectory(out)) return;
        try (Stream<Path> s = Files.walk(out)) { // drop what is no longer selected
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                if (!wanted.contains(p)) Files.delete(p);
            }
        }
    }
}
