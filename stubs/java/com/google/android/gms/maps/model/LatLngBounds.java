// Stand-in for Google Play services' maps LatLngBounds: the smallest latitude/longitude box around
// the points given to its Builder (not served by any registry here).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	public static final class Builder {
		private double _south = Double.POSITIVE_INFINITY;
		private double _north = Double.NEGATIVE_INFINITY;
		private double _west = Double.POSITIVE_INFINITY;
		private double _east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			_south = Math.min(_south, point.latitude);
			_north = Math.max(_north, point.latitude);
			_west = Math.min(_west, point.longitude);
			_east = Math.max(_east, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (_south > _north)
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(_south, _west), new LatLng(_north, _east));
		}
	}
}
