/*
 * Stand-in for the Telegram app: its class loader. It delegates to the loader that holds the app
 * stand-in, and, like the platform's dex loader, has a pathList whose dexElements hold a dexFile
 * whose entries() name the app's classes.
 */
package appstub;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AppClassLoader extends ClassLoader {

    private final PathList pathList = new PathList();

    public AppClassLoader(ClassLoader parent) {
        super(parent);
    }

    public final class PathList {
        final Element[] dexElements = {new Element()};
    }

    public final class Element {
        final DexFile dexFile = new DexFile();
    }

    public final class DexFile {
        /** The binary names of the app's classes, read off the folder that holds them. */
        public Enumeration<String> entries() throws Exception {
            URL url = getParent().getResource("org/telegram");
            Path root = Paths.get(url.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root.resolve("org/telegram"))) {
                List<String> names = files.map(root::relativize).map(Path::toString)
                        .filter(name -> name.endsWith(".class"))
                        .map(name -> name.substring(0, name.length() - 6).replace('/', '.'))
                        .sorted().collect(Collectors.toList());
                return Collections.enumeration(names);
            }
        }
    }
}
