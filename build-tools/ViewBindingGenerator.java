// Generates view-binding classes (FooBinding.java) from res/layout/*.xml, as the Android build does.
// Usage: java ViewBindingGenerator.java <layoutDir> <outDir> <package>
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ViewBindingGenerator {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final Set<String> ANDROID_VIEW = Set.of("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView");

    /** A field: its type, name, id, and whether it is an included layout's binding. */
    record Field(String type, String name, String id, boolean include) {}

    public static void main(String[] args) throws Exception {
        Path outDir = Path.of(args[1], args[2].replace('.', '/'), "databinding");
        Files.createDirectories(outDir);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        for (File layout : new File(args[0]).listFiles((dir, name) -> name.endsWith(".xml"))) {
            String layoutName = layout.getName().replace(".xml", "");
            String className = pascal(layoutName) + "Binding";
            Element root = factory.newDocumentBuilder().parse(layout).getDocumentElement();
            Files.writeString(outDir.resolve(className + ".java"), generate(args[2], layoutName, className, root));
        }
    }

    static String generate(String pkg, String layoutName, String className, Element root) {
        boolean merge = root.getTagName().equals("merge");
        String rootType = merge ? "android.view.View" : typeOf(root.getTagName());
        List<Field> fields = new ArrayList<>();
        collect(root, fields);
        StringBuilder s = new StringBuilder("// Generated from layout/" + layoutName + ".xml. Do not edit.\n")
            .append("package ").append(pkg).append(".databinding;\n\n")
            .append("import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n")
            .append("import ").append(pkg).append(".R;\n\n")
            .append("public final class ").append(className).append(" implements androidx.viewbinding.ViewBinding {\n")
            .append("    private final ").append(rootType).append(" rootView;\n");
        StringBuilder params = new StringBuilder(), assigns = new StringBuilder();
        StringBuilder lookups = new StringBuilder("(" + rootType + ") rootView");
        for (Field f : fields) {
            s.append("    public final ").append(f.type()).append(' ').append(f.name()).append(";\n");
            params.append(", ").append(f.type()).append(' ').append(f.name());
            assigns.append("        this.").append(f.name()).append(" = ").append(f.name()).append(";\n");
            String find = "require(rootView, R.id." + f.id() + ")";
            lookups.append(",\n            ").append(f.include() ? f.type() + ".bind(" + find + ")" : find);
        }
        s.append("\n    private ").append(className).append('(').append(rootType).append(" rootView").append(params)
            .append(") {\n        this.rootView = rootView;\n").append(assigns).append("    }\n\n")
            .append("    @Override\n    public ").append(rootType).append(" getRoot() {\n        return rootView;\n    }\n\n");
        String layoutRef = "R.layout." + layoutName;
        if (merge) {
            s.append("    public static ").append(className).append(" inflate(LayoutInflater inflater, ViewGroup parent) {\n")
                .append("        if (parent == null) throw new NullPointerException(\"parent\");\n")
                .append("        inflater.inflate(").append(layoutRef).append(", parent);\n")
                .append("        return bind(parent);\n    }\n\n");
        } else {
            s.append("    public static ").append(className).append(" inflate(LayoutInflater inflater) {\n")
                .append("        return inflate(inflater, null, false);\n    }\n\n")
                .append("    public static ").append(className)
                .append(" inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n")
                .append("        View root = inflater.inflate(").append(layoutRef).append(", parent, false);\n")
                .append("        if (attachToParent) parent.addView(root);\n")
                .append("        return bind(root);\n    }\n\n");
        }
        return s.append("    public static ").append(className).append(" bind(View rootView) {\n")
            .append("        return new ").append(className).append('(').append(lookups).append(");\n    }\n\n")
            .append("    private static <T extends View> T require(View rootView, int id) {\n")
            .append("        T view = rootView.findViewById(id);\n")
            .append("        if (view == null) {\n")
            .append("            throw new NullPointerException(\"Missing required view with ID: \"\n")
            .append("                + rootView.getResources().getResourceName(id));\n")
            .append("        }\n        return view;\n    }\n}\n")
            .toString();
    }

    /** A field for every element with an id, in document order; the root finds itself. */
    static void collect(Element e, List<Field> fields) {
        String id = e.getAttributeNS(ANDROID_NS, "id");
        if (id.startsWith("@+id/") || id.startsWith("@id/")) {
            String name = id.substring(id.indexOf('/') + 1);
            boolean include = e.getTagName().equals("include");
            String layout = e.getAttribute("layout");
            String type = include ? pascal(layout.substring(layout.indexOf('/') + 1)) + "Binding" : typeOf(e.getTagName());
            fields.add(new Field(type, camel(name), name, include));
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) collect(child, fields);
        }
    }

    static String typeOf(String tag) {
        if (tag.contains(".")) return tag;
        return (ANDROID_VIEW.contains(tag) ? "android.view." : "android.widget.") + tag;
    }

    /** btn_record -> btnRecord; txtTitle stays txtTitle. */
    static String camel(String name) {
        String p = pascal(name);
        return Character.toLowerCase(p.charAt(0)) + p.substring(1);
    }

    /** foo_bar_view -> FooBarView. */
    static String pascal(String name) {
        StringBuilder b = new StringBuilder();
        for (String part : name.split("_")) {
            if (!part.isEmpty()) b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return b.toString();
    }
}
