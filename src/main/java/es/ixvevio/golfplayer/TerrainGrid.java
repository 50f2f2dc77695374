/*
 * Reads an elevation grid from JSON and samples it at geographic points. The parse method accepts
 * only Web Mercator metre grids with rows ordered north to south, and returns null on any rejected
 * or malformed input. Cells whose elevation is missing or implausible are kept as null. The at
 * method projects a longitude and latitude point into the grid and interpolates bilinearly. The
 * difference method builds on it to give the climb between two points.
 */
package es.ixvevio.golfplayer;

import org.json.JSONArray;
import org.json.JSONObject;

final class TerrainGrid
{
    final double[] bbox;
    final int width;
    final int height;
    final Double[] values;

    private TerrainGrid(double[] bbox, int width, int height, Double[] values) { this.bbox = bbox; this.width = width; this.height = height; this.values = values; }

    static TerrainGrid parse(JSONObject json)
    {
        try
        {
            if (json == null || !"EPSG:3857".equals(json.optString("crs")) || !"m".equals(json.optString("unit")) || !"north-to-south".equals(json.optString("rowOrder"))) return null;
            int width = json.getInt("width"), height = json.getInt("height");
            // The long multiplication avoids int overflow before the one-million-cell cap is
            // checked.
            if (width < 2 || height < 2 || (long) width * height > 1_000_000) return null;
            JSONArray boxArray = json.getJSONArray("bbox"), valueArray = json.getJSONArray("values");
            if (boxArray.length() != 4 || valueArray.length() != width * height) return null;
            double[] box = {boxArray.getDouble(0), boxArray.getDouble(1), boxArray.getDouble(2), boxArray.getDouble(3)};
            // The box holds minX, minY, maxX, maxY and must have positive extent, so the divisions
            // in at are never by zero.
            if (!(box[2] > box[0] && box[3] > box[1])) return null;
            Double[] values = new Double[width * height];
            for (int i = 0; i < values.length; i++)
            {
                double z = valueArray.isNull(i) ? Double.NaN : valueArray.optDouble(i);
                // NaN, JSON nulls and values outside -500 to 10000 stay null.
                if (Double.isFinite(z) && z >= -500 && z <= 10_000) values[i] = z;
            }
            return new TerrainGrid(box, width, height, values);
        } catch (Exception ignored) { return null; }
    }

    // Projects the point to Web Mercator and bilinearly interpolates the surrounding cells.
    Double at(double[] geo)
    {
        if (!CourseMath.valid(geo)) return null;
        double earth = 6_378_137d, degrees = Math.PI / 180;
        double[] projected = {geo[0] * earth * degrees, Math.log(Math.tan(Math.PI / 4 + geo[1] * degrees / 2)) * earth};
        if (projected[0] < bbox[0] || projected[0] > bbox[2] || projected[1] < bbox[1] || projected[1] > bbox[3]) return null;
        // Cell i's centre maps to i, so with width 4 a point on the left edge gives -0.5, clamped
        // to 0.
        double x = (projected[0] - bbox[0]) / (bbox[2] - bbox[0]) * width - .5, y = (bbox[3] - projected[1]) / (bbox[3] - bbox[1]) * height - .5;
        x = Math.max(0, Math.min(width - 1, x)); y = Math.max(0, Math.min(height - 1, y));
        int left = (int) Math.floor(x), top = (int) Math.floor(y), right = Math.min(width - 1, left + 1), bottom = Math.min(height - 1, top + 1);
        double xf = x - left, yf = y - top;
        Double[] samples = {values[top * width + left], values[top * width + right], values[bottom * width + left], values[bottom * width + right]};
        double[] weights = {(1 - xf) * (1 - yf), xf * (1 - yf), (1 - xf) * yf, xf * yf};
        double sum = 0;
        for (int i = 0; i < 4; i++)
        {
            // Skipping near-zero weights lets a point on a cell centre or clamped edge ignore a
            // null neighbour.
            if (weights[i] < 1e-12) continue;
            if (samples[i] == null) return null;
            sum += weights[i] * samples[i];
        }
        return sum;
    }

    /**
     * Positive when the destination is higher than the start.
     */
    Double difference(double[] from, double[] to) { Double a = at(from), b = at(to); return a == null || b == null ? null : b - a; }
}
