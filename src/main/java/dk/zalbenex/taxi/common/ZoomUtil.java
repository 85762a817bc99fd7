/*
 * Fits a map view to two corner points by choosing a zoom level from the meters per pixel needed
 * and centering on the plain average of their coordinates. zoomToBoundingBox turns a box into its
 * southwest and northeast corners for zoomTo, which weighs the corner distance against the view's
 * pixel diagonal and lets calculateZoom pick a level within the tile provider's range.
 */
package dk.zalbenex.taxi.common;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

public class ZoomUtil
{
    // Highest zoom level whose ground resolution still fits the desired distance per pixel
    private static int calculateZoom(double latitude, double desiredPixelDistance, int maximumZoomLevel, int minimumZoomLevel)
    {
        for (int zoomLevel = maximumZoomLevel; zoomLevel >= minimumZoomLevel; --zoomLevel)
        {
            double resolution = TileSystem.GroundResolution(latitude, zoomLevel);
            if (resolution > desiredPixelDistance)
            {
                // Resolution doubles with each level down, so the first level above the target is
                // found, and one further level out is returned.
                return zoomLevel - 1;
            }
        }
        return ZOOM_DEFAULT; // This should never happen
    }

    private final static int ZOOM_DEFAULT = 10;

    public static void zoomTo(MapView map, IGeoPoint corner1, IGeoPoint corner2)
    {
        MapTileProviderBase provider = map.getTileProvider();
        IMapController controller = map.getController();

        GeoPoint center = new GeoPoint((corner2.getLatitude() + corner1.getLatitude()) / 2.0, (corner2.getLongitude() + corner1.getLongitude()) / 2.0);
        double viewPixelDistance = Math.sqrt(map.getWidth() * map.getWidth() + map.getHeight() * map.getHeight());
        double geoPixelDistance = new GeoPoint(corner1.getLatitude(), corner1.getLongitude()).distanceTo(corner2);
        // Meters each pixel must cover: corners 2000 m apart in an 800 by 600 view, with a
        // diagonal of 1000 px, need 2 m per pixel.
        double desiredPixelDistance = geoPixelDistance / viewPixelDistance;

        int zoom = calculateZoom(center.getLatitude(), desiredPixelDistance, provider.getMaximumZoomLevel(), provider.getMinimumZoomLevel());
        controller.setZoom(zoom);
        controller.setCenter(center);
    }

    public static void zoomToBoundingBox(MapView map, BoundingBox boundingBox)
    {
        final IGeoPoint southwest = new GeoPoint(boundingBox.getLatSouth(), boundingBox.getLonWest());
        final IGeoPoint northeast = new GeoPoint(boundingBox.getLatNorth(), boundingBox.getLonEast());
        ZoomUtil.zoomTo(map, southwest, northeast);
    }
}
