/*
 * Turns the text of an exported course document (JSON) into an in-memory model. It checks the
 * format, the photo's map extent, the eighteen holes and each feature's geometry, decodes the
 * aerial photo into a bitmap and keeps a copy holding only the allowed top-level keys. Once parse
 * returns, the query methods read the shared features list and holes array to answer per-hole
 * questions (par, green center, tees, tee names) and per-point questions (which area covers a map
 * coordinate). Any failed check throws, so no partly checked model is returned.
 */
package es.ixvevio.golfplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CourseModel {
    String id;
    String name;
    String credit;
    /**
     * JSON text of the root object reduced to the keys allowed in parse.
     */
    String normalized;
    /**
     * Exactly 18 hole objects, where index i holds hole number i + 1, so lookups use hole - 1.
     */
    JSONArray holes;
    JSONObject holesCard;
    /**
     * Map extent as four finite values whose first pair is strictly below the second pair on each
     * axis.
     */
    double[] bbox;
    /**
     * Declared photo size in pixels, checked against the encoded image; pixel mapping uses it even
     * when the bitmap is decoded at lower resolution.
     */
    int width;
    int height;
    Bitmap bitmap;
    TerrainGrid terrain;
    /**
     * Filled in document order; every lookup below takes the first match in this order.
     */
    final List<Feature> features = new ArrayList<>();

    /**
     * One parsed course element; points holds map coordinates, and a polygon's repeated closing
     * vertex has already been removed.
     */
    static final class Feature {
        String id;
        String type;
        String name;
        int hole;
        String color;
        String set;
        String obSide;
        JSONObject details;
        final List<double[]> points = new ArrayList<>();

        /**
         * An out-of-bounds element counts as an area only when parse set obSide, which happens
         * only for Polygon geometry; an out-of-bounds line stays a line.
         */
        boolean polygon() {
            return CourseExtensions.polygon(type)
                || type.equals("green") || type.equals("fairway") || type.equals("bunker") || type.equals("water")
                || (type.equals("ob") && obSide != null);
        }
        /**
         * An outside boundary marks the playable perimeter, so the inverted test in covers reports
         * points beyond it.
         */
        boolean exterior() { return type.equals("ob") && "outside".equals(obSide); }
        /**
         * For an outside boundary a point outside the ring is covered, so a point far from the
         * course returns true.
         */
        boolean covers(double[] point) {
            if (!polygon()) return false;
            boolean inside = GreenInRegulation.covers(point, points);
            return exterior() ? !inside : inside;
        }
        /**
         * A tee color that Color.parseColor rejects is ignored and the tee falls through to the
         * default fill.
         */
        int ink() {
            if (CourseExtensions.TYPES.contains(type)) return CourseExtensions.ink(type, details);
            try { if (type.equals("tee") && color != null) return Color.parseColor(color); } catch (IllegalArgumentException ignored) {}
            switch (type) {
                case "green": return 0xff89c74d;
                case "fairway": return 0xff4e9863;
                case "bunker": return 0xffe8cca0;
                case "water": return 0xff5cacc4;
                case "ob": return 0xfff6f7f2;
                case "route": return 0xfffff3cf;
                default: return 0xff75a080;
            }
        }
        /**
         * Named types get fixed labels with the hole number; any other type uses its own name, or
         * the extension label when the name is blank.
         */
        String label() {
            switch (type) {
                case "green": return "Green " + hole;
                case "fairway": return "Calle " + hole;
                case "bunker": return "Bunker";
                case "water": return "Agua";
                case "ob": return "Fuera de límites";
                case "tee": return "Salida " + hole;
                default: return name == null || name.isBlank() ? CourseExtensions.label(type) : name;
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure throws IOException with a message for the
     * user; JSON structure errors surface as the library's own exceptions.
     */
    static CourseModel parse(String text) throws Exception {
        JSONObject root = new JSONObject(text);
        if (!"golf-course-editor".equals(root.optString("format")) || root.optInt("version") != 1) {
            throw new IOException("Importa el archivo .golfcampo exportado por Atlas.");
        }
        CourseModel model = new CourseModel();
        model.name = root.getString("name");
        model.id = root.getString("id");
        // Both strings are capped at 200 characters.
        if (model.name.length() > 200 || model.id.length() > 200) throw new IOException("Nombre de campo no válido");
        JSONObject base = root.getJSONObject("base");
        if (!"EPSG:3857".equals(base.optString("crs"))) throw new IOException("Proyección no compatible");
        model.width = base.getInt("width");
        model.height = base.getInt("height");
        // Each side must lie between 1 and 8192 pixels inclusive.
        if (model.width < 1 || model.height < 1 || model.width > 8192 || model.height > 8192) throw new IOException("Dimensiones de foto no válidas");
        JSONArray bbox = base.getJSONArray("bbox");
        if (bbox.length() != 4) throw new IOException("Extensión no válida");
        model.bbox = new double[4];
        for (int i = 0; i < 4; i++) {
            model.bbox[i] = bbox.getDouble(i);
            if (!Double.isFinite(model.bbox[i]) || Math.abs(model.bbox[i]) > 2.1e7) throw new IOException("Extensión no válida");
        }
        if (model.bbox[0] >= model.bbox[2] || model.bbox[1] >= model.bbox[3]) throw new IOException("Extensión vacía");
        // Falls back to a fixed text when the source object or its attribution is absent.
        model.credit = base.optJSONObject("source") == null ? "Fuente no indicada" : base.getJSONObject("source").optString("attribution", "Fuente no indicada");
        model.holes = root.getJSONArray("holes");
        if (model.holes.length() != 18) throw new IOException("Faltan los 18 hoyos");
        for (int i = 0; i < 18; i++) {
            JSONObject hole = model.holes.getJSONObject(i);
            if (hole.getInt("number") != i + 1) throw new IOException("Numeración de hoyos no válida");
            // Parsing greenCenter here rejects a malformed center at import, although center still
            // guards against a failure.
            if (hole.optJSONArray("greenCenter") != null) coord(hole.getJSONArray("greenCenter"));
        }
        model.terrain = TerrainGrid.parse(root.optJSONObject("terrain"));
        model.holesCard = root.optJSONObject("scorecard");

        Set<String> identifiers = new HashSet<>();
        JSONArray source = CourseExtensions.features(root);
        // Caps the elements at 10000 and the total vertices at 200000, limiting the work and
        // memory one import can demand.
        if (source.length() > 10000) throw new IOException("Demasiados elementos");
        int vertices = 0;
        for (int i = 0; i < source.length(); i++) {
            JSONObject record = source.getJSONObject(i);
            Feature feature = new Feature();
            feature.id = record.getString("id");
            // Set.add returns false for an id already seen, so a repeated id fails the import.
            if (!identifiers.add(feature.id)) throw new IOException("Elementos duplicados");
            feature.name = record.optString("name", "");
            feature.type = record.getString("type");
            if (!CourseExtensions.known(feature.type)) throw new IOException("Tipo de elemento desconocido");
            feature.hole = record.optInt("hole", 0);
            // Shared types belong to no hole and always get hole 0, whatever the record says.
            if (CourseExtensions.shared(feature.type)) feature.hole = 0;
            else if (feature.hole < 1 || feature.hole > 18) throw new IOException("Hoyo no válido");
            feature.color = record.optString("teeColor", null);
            feature.set = record.optString("teeSetId", null);
            feature.details = record.optJSONObject("details");
            JSONObject geometry = record.getJSONObject("geometry");
            String geometryType = geometry.getString("type");
            JSONArray coordinates = geometry.getJSONArray("coordinates");
            // obSide must be set before the polygon test at 146, because polygon depends on it; a
            // missing obSide on an out-of-bounds Polygon defaults to inside.
            if (feature.type.equals("ob") && geometryType.equals("Polygon")) {
                feature.obSide = record.optString("obSide", "inside");
                if (!feature.obSide.equals("inside") && !feature.obSide.equals("outside")) {
                    throw new IOException("Lado del fuera de límites no válido");
                }
            }

            if (feature.type.equals("tee") || feature.type.equals("tree") || feature.type.equals("facility")) {
                if (!geometryType.equals("Point")) throw new IOException("Punto no válido");
                feature.points.add(coord(coordinates));
            } else {
                if (feature.polygon()) {
                    // Only a single outer ring is accepted, so polygons with holes are rejected.
                    if (!geometryType.equals("Polygon") || coordinates.length() != 1) throw new IOException("Contorno no válido");
                    coordinates = coordinates.getJSONArray(0);
                } else if (!geometryType.equals("LineString")) {
                    throw new IOException("Línea no válida");
                }
                // A polygon needs at least 4 coordinates, a triangle plus its closing repeat, and
                // a line at least 2; the upper limit is 8001 either way.
                if (coordinates.length() > 8001 || coordinates.length() < (feature.polygon() ? 4 : 2)) {
                    throw new IOException("Número de puntos no válido");
                }
                for (int j = 0; j < coordinates.length(); j++) feature.points.add(coord(coordinates.getJSONArray(j)));
                if (feature.polygon()) {
                    // The ring counts as closed when its first and last vertices are no more than
                    // .01 apart by CourseMath.distance.
                    if (CourseMath.distance(feature.points.get(0), feature.points.get(feature.points.size() - 1)) > .01) {
                        throw new IOException("Contorno abierto");
                    }
                    // Drop the closing vertex that repeats the first one
                    feature.points.remove(feature.points.size() - 1);
                }
            }
            vertices += feature.points.size();
            if (vertices > 200000) throw new IOException("El campo tiene demasiados puntos");
            model.features.add(feature);
        }

        String image = base.getString("image");
        // Only base64 data URLs for JPEG, PNG or WebP are accepted, and the string may hold at
        // most 40 million characters.
        if (!(image.startsWith("data:image/jpeg;base64,") || image.startsWith("data:image/png;base64,")
            || image.startsWith("data:image/webp;base64,")) || image.length() > 40_000_000) {
            throw new IOException("Ortofoto no válida");
        }
        // Everything after the first comma is the base64 payload.
        byte[] bytes = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT);
        BitmapFactory.Options measure = new BitmapFactory.Options();
        measure.inJustDecodeBounds = true;
        // A bounds-only decode reads the size without allocating pixels, so a mismatched photo is
        // rejected cheaply.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, measure);
        if (measure.outWidth != model.width || measure.outHeight != model.height) throw new IOException("La foto y sus coordenadas no coinciden");
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Halve the resolution until the decoded bitmap stays under 16 megapixels
        while ((long) (model.width / decode.inSampleSize) * (model.height / decode.inSampleSize) > 16_000_000L) decode.inSampleSize *= 2;
        // RGB_565 stores two bytes per pixel and keeps no alpha.
        decode.inPreferredConfig = Bitmap.Config.RGB_565;
        model.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
        if (model.bitmap == null) throw new IOException("No se pudo abrir la ortofoto");

        JSONObject normalized = new JSONObject();
        String[] allowed = { "format", "version", "id", "name", "base", "holes", "features", "scorecard", "atlasExtensions" };
        // Any other top-level key is dropped from the stored copy.
        for (String key : allowed) if (root.has(key)) normalized.put(key, root.get(key));
        model.normalized = normalized.toString();
        return model;
    }

    /**
     * Throws when the array is missing or does not have exactly two numbers, or when
     * CourseMath.valid rejects the pair.
     */
    static double[] coord(JSONArray value) throws Exception {
        if (value == null || value.length() != 2) throw new IOException("Coordenadas incompletas");
        double[] point = { value.getDouble(0), value.getDouble(1) };
        if (!CourseMath.valid(point)) throw new IOException("Coordenadas no válidas");
        return point;
    }

    /**
     * Returns 0 unless the value is a whole number from 3 to 6. For example 4.0 gives 4, while 4.5
     * or 7 give 0.
     */
    int par(int hole) {
        JSONObject item = holes.optJSONObject(hole - 1);
        Object value = item == null ? null : item.opt("par");
        if (!(value instanceof Number)) return 0;
        double parValue = ((Number) value).doubleValue();
        return parValue >= 3 && parValue <= 6 && parValue == Math.rint(parValue) ? (int) parValue : 0;
    }
    double[] pixel(double[] point) { return CourseMath.pixel(point, bbox, width, height); }
    double[] geo(double x, double y) { return CourseMath.geo(x, y, bbox, width, height); }
    /**
     * Both edges are inclusive, so a point mapping exactly to width or height still counts as on
     * the photo.
     */
    boolean contains(double[] point) {
        double[] pixel = pixel(point);
        return pixel[0] >= 0 && pixel[1] >= 0 && pixel[0] <= width && pixel[1] <= height;
    }
    boolean hasArea(String type, int hole) {
        for (Feature feature : features) if (feature.type.equals(type) && feature.hole == hole && feature.polygon()) return true;
        return false;
    }
    boolean inArea(String type, int hole, double[] point) {
        for (Feature feature : features) {
            if (feature.type.equals(type) && feature.hole == hole && feature.polygon() && GreenInRegulation.covers(point, feature.points)) return true;
        }
        return false;
    }
    /**
     * Returns the first green of the hole in feature order, or null when the hole has none.
     */
    Feature green(int hole) {
        for (Feature feature : features) if (feature.hole == hole && feature.type.equals("green")) return feature;
        return null;
    }
    /**
     * Prefers the stored green center; otherwise it averages the green's ring vertices. For
     * example a ring (0,0),(2,0),(2,2),(0,2) gives (1,1). It returns null when neither is
     * available.
     */
    double[] center(int hole) {
        JSONObject item = holes.optJSONObject(hole - 1);
        if (item != null && item.optJSONArray("greenCenter") != null) {
            try { return coord(item.getJSONArray("greenCenter")); } catch (Exception ignored) {}
        }
        Feature green = green(hole);
        if (green == null) return null;
        double[] total = { 0, 0 };
        // Dividing each coordinate before adding keeps the running sums near the scale of single
        // coordinates.
        for (double[] point : green.points) { total[0] += point[0] / green.points.size(); total[1] += point[1] / green.points.size(); }
        return total;
    }
    List<Feature> tees(int hole) {
        List<Feature> result = new ArrayList<>();
        for (Feature feature : features) if (feature.hole == hole && feature.type.equals("tee")) result.add(feature);
        return result;
    }
    /**
     * A scorecard tee whose id equals the tee's set gives the name; a tee with no set never
     * matches. Otherwise the name gets a suffix for its color, with known codes mapped to fixed
     * labels, any other code to a generic one and no suffix when the color is null.
     */
    String teeName(Feature tee) {
        if (holesCard != null) {
            JSONArray tees = holesCard.optJSONArray("tees");
            if (tees != null) {
                for (int i = 0; i < tees.length(); i++) {
                    JSONObject item = tees.optJSONObject(i);
                    if (item != null && item.optString("id").equals(tee.set)) return item.optString("name", tee.name);
                }
            }
        }
        String colorLabel = "";
        if (tee.color != null) {
            switch (tee.color.toLowerCase(Locale.ROOT)) {
                case "#f4d35e": colorLabel = " · Amarillas"; break;
                case "#628bce": colorLabel = " · Azules"; break;
                case "#ffffff": colorLabel = " · Blancas"; break;
                case "#e57665": colorLabel = " · Rojas"; break;
                default: colorLabel = " · Otro color"; break;
            }
        }
        return tee.name + colorLabel;
    }
    /**
     * An inside boundary covering the point is returned at once. Otherwise, if the point lies
     * within any outside perimeter the result is null; if it lies outside them all, the nearest
     * perimeter by bounds.near is returned, or null when there are no perimeters.
     */
    Feature outOfBounds(double[] point) {
        Feature nearestBoundary = null;
        double distance = Double.POSITIVE_INFINITY;
        boolean insidePerimeter = false;
        for (Feature feature : features) {
            if (!feature.type.equals("ob") || !feature.polygon()) continue;
            if (feature.exterior()) {
                if (GreenInRegulation.covers(point, feature.points)) insidePerimeter = true;
                ContourMeasure.Bounds bounds = ContourMeasure.bounds(point, feature.points, true);
                if (bounds != null && bounds.near < distance) {
                    distance = bounds.near;
                    nearestBoundary = feature;
                }
            } else if (feature.covers(point)) return feature;
        }
        return insidePerimeter ? null : nearestBoundary;
    }
    /**
     * Out-of-bounds takes precedence, then the types in priority order, so a bunker drawn over a
     * fairway reports the bunker.
     */
    Feature featureAt(double[] point) {
        Feature obstacle = outOfBounds(point);
        if (obstacle != null) return obstacle;
        String[] priority = { "water", "bunker", "green", "fairway" };
        for (String type : priority) for (Feature feature : features) if (feature.type.equals(type) && feature.covers(point)) return feature;
        return null;
    }
    /**
     * Returns a fixed text when no area covers the point.
     */
    String surface(double[] point) {
        Feature feature = featureAt(point);
        if (feature == null) return "Sin clasificar";
        switch (feature.type) {
            case "green": return "Green";
            case "fairway": return "Calle";
            case "bunker": return "Bunker";
            case "water": return "Agua";
            case "ob": return "Fuera de límites";
            default: return "Calle";
        }
    }
}
