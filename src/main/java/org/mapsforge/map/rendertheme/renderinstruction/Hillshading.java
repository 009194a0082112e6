package org.mapsforge.map.rendertheme.renderinstruction;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.HillshadingBitmap;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.renderer.HillshadingContainer;
import org.mapsforge.map.layer.renderer.ShapePaintContainer;
import org.mapsforge.map.rendertheme.RenderContext;

/*
 * Contains the render instructions that must be run to "render" a <hillshading> tag.
 */
public class Hillshading {
	private static final Logger LOGGER = Logger.getLogger(Hillshading.class.getName());

	/** Should the hillshading be rendered even if no configuration or shading tile is available */
	private boolean always;
	private final int level;
	private final byte minZoom;
	private final byte maxZoom;
	private final byte layer;
	private final float magnitude;

	public Hillshading(byte minZoom, byte maxZoom, short magnitude, byte layer, boolean always, int level,
			GraphicFactory graphicFactory) {
		this.always = always;
		this.level = level;
		this.layer = layer;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		this.magnitude = magnitude;
	}

	/**
	 * With no config, a placeholder is added only when always is set. This happens before the zoom
	 * check, so it applies at every zoom level. The placeholder carries the raw magnitude, not the
	 * clamped alpha.
	 */
	public void render(RenderContext renderContext, HillsRenderConfig hillsRenderConfig) {
		if (hillsRenderConfig == null) {
			// render config possibly not yet initialized
			if (always) {
				// create an empty container to be rendered
				renderContext.setDrawingLayers(this.layer);
				HillshadingContainer drawableHillshading = new HillshadingContainer(null, this.magnitude, null, null);
				renderContext.addToCurrentDrawingLayer(this.level, new ShapePaintContainer(drawableHillshading, null));
			}
			return;
		}

		// The scaled magnitude is clamped to 0..255 and then mapped to 0..1. Example: magnitude
		// 100 with factor 2 gives 200/255, about 0.78; factor 3 gives 300, clamped to 255, so 1.0.
		float fadeAlpha = Math.min(Math.max(0, this.magnitude * hillsRenderConfig.getMaginuteScaleFactor()),255f)/255f;

		Tile tile = renderContext.rendererJob.tile;
		// Both zoom bounds are inclusive.
		if (tile.zoomLevel > this.maxZoom || tile.zoomLevel < this.minZoom) {
			return;
		}
		// get the latitude and longitude coordinates of the map tile corners
		double tileLatitude = MercatorProjection.pixelYToLatitude((tile.getOrigin()).y, tile.mapSize);
		double tileLongitude = MercatorProjection.pixelXToLongitude((tile.getOrigin()).x, tile.mapSize);
		double tileLatitudeBottom = MercatorProjection.pixelYToLatitude((tile.getOrigin()).y + tile.tileSize,
				tile.mapSize);
		double tileLongitudeRight = MercatorProjection.pixelXToLongitude((tile.getOrigin()).x + tile.tileSize,
				tile.mapSize);

		// calculate how many tile bitmap pixels a degree of latitude / longitude is
		double latPixelsPerDegree = (double) tile.tileSize / (tileLatitude - tileLatitudeBottom);
		double lonPixelsPerDegree = (double) tile.tileSize / (tileLongitudeRight - tileLongitude);

		// when leaving the 180th meridian, right longitude will be smaller than the left one
		if (tileLongitudeRight < tileLongitude) {
			tileLongitudeRight += tile.mapSize;
		}

		// use integer numbers to iterate over the hillshading tiles
		int floorLatitude = (int) Math.floor(tileLatitudeBottom);
		int floorLongitude = (int) Math.floor(tileLongitude);

		// Each step covers one 1x1 degree cell. The bounds are inclusive, so a cell whose edge
		// lies exactly on the tile's right or top border is visited too.
		for (int lon = floorLongitude; lon <= tileLongitudeRight; lon++) {
			for (int lat = floorLatitude; lat <= tileLatitude; lat++) {
				HillshadingBitmap bitmap = null;
				try {
					// A failing lookup is logged and then handled like a missing tile.
					bitmap = hillsRenderConfig.getShadingTile(lat, lon, latPixelsPerDegree, lonPixelsPerDegree);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
				if (bitmap != null || this.always) {
					// Without a bitmap, a nominal 1x1 source keeps the cropping arithmetic valid,
					// and the source rectangle stays null.
					int widthW = 1;
					int heightH = 1;
					int scale = 0;

					if (bitmap != null) {
						// there is a hillshading tile
						scale = bitmap.getPadding();
						// Padding is trimmed from each side. Example: 202 px with padding 1 leaves
						// 200 usable px.
						widthW = bitmap.getWidth() - 2 * scale;
						heightH = bitmap.getHeight() - 2 * scale;

					}

					// prepare cropping of the hillshading bitmap
					double srcLeft = scale;
					double srcRight = srcLeft + widthW;
					double srcBottom = srcLeft + heightH;
					double srcTop = srcLeft;

					double destLeft = 0;
					double destTop = 0;
					double destRight = tile.tileSize;
					double destBottom = tile.tileSize;

					// sub-tile hillshading
					double overlay = 0;
					// If the cell top is above the tile, the source top is cropped by the degree
					// fraction outside the tile. Example: tile top 47.3, cell 47..48, heightH 200,
					// so srcTop grows by 0.7 x 200 = 140. Otherwise the cell top lies inside the
					// tile and the destination top moves down to its pixel row.
					if (lat + 1 > tileLatitude) {
						// top tile border within this tile
						double pixelFraction = (lat + 1 - tileLatitude) / 1;
						srcTop += heightH * pixelFraction;
					} else if (tileLatitude > lat + 1) {
						// top tile border is outside current tile
						double latitude = lat + 1+ overlay/heightH;
						double pixelY = MercatorProjection.latitudeToPixelY(latitude, tile.mapSize);
						destTop = pixelY - tile.getOrigin().y;
					}
					if (lat < tileLatitudeBottom) {
						// bottom tile border within this tile
						double pixelFraction = (tileLatitudeBottom - lat) / 1;
						srcBottom -= heightH * pixelFraction;
					} else if (tileLatitudeBottom < lat) {
						double latitude = lat+ overlay/heightH;
						// bottom tile border is outside current tile
						double pixelY = MercatorProjection.latitudeToPixelY(latitude, tile.mapSize);
						destBottom = pixelY - tile.getOrigin().y;
					}
					// Longitude follows the same rule: a cell edge west of the tile crops the
					// source, otherwise the destination left moves to the cell edge.
					if (lon < tileLongitude) {
						// left tile border within this tile
						double pixelFraction = (tileLongitude - lon) / 1;
						srcLeft += widthW * pixelFraction;
					} else if (tileLongitude < lon) {
						// left tile border is outside current tile
						double longitude = lon+ overlay/widthW;
						double pixelX = MercatorProjection.longitudeToPixelX(longitude, tile.mapSize);
						destLeft = pixelX - tile.getOrigin().x;
					}
					if (lon + 1 > tileLongitudeRight) {
						// right tile border within this tile
						double pixelFraction = (lon + 1 - tileLongitudeRight) / 1;
						srcRight -= widthW * pixelFraction;
					} else if (tileLongitudeRight > lon + 1) {
						// right tile border is outside current tile
						double pixelX = MercatorProjection.longitudeToPixelX(lon + 1+ overlay/heightH, tile.mapSize);
						destRight = pixelX - tile.getOrigin().x;
					}

					Rectangle src = null;
					if (bitmap != null) {
						src = new Rectangle(srcLeft, srcTop, srcRight, srcBottom);
					}
					Rectangle dst = new Rectangle(destLeft, destTop, destRight, destBottom);
					// draw the hillshading tile
					HillshadingContainer drawableHillshading = new HillshadingContainer(bitmap, fadeAlpha, src, dst);
					renderContext.setDrawingLayers(this.layer);
					renderContext.addToCurrentDrawingLayer(this.level,
							new ShapePaintContainer(drawableHillshading, null));
				}
			}
		}
	}

}
