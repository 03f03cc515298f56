package com.selretro.workforce.job;

//
//Converts Easting and Northing into Latitude and Longitude
//

public class LatLong {

    /**
     * Converts Ordnance Survey National Grid easting/northing in metres to WGS84 latitude and
     * longitude in degrees, rounded to six decimals.
     */
    public static LatLongType enllConvert(int easting, int northing) {
        double C2 = 0.006670539761597337; // OSGB36 ellipsoid eccentricity squared
        double a = 6377563.396; // OSGB36 Ellipsoid major axis
        double aF0 = 6375020.480988971; // major axis times National Grid scale factor
        double bF0 = 6353722.490487913; // minor axis times National Grid scale factor
        double lat0 = 0.8552113334527778; // National Grid true origin latitude (49 N)
        double long0 = -0.03490658503888889; // National Grid true origin longitude (2 W)
        double n0 = -100000; // Northing at true origin
        double e0 = 400000; // Easting at true origin

        double dN = northing - n0;
        // The first guess treats the northing distance from the origin as arc length on a sphere
        // of radius aF0.
        double lat = dN / aF0 + lat0;
        double remainder;

        // iterate the latitude until the meridional arc matches the northing
        do {
            double latDiff = lat - lat0;
            double latSum = lat + lat0;
            remainder = dN - bF0 * (1.001676725688405 * latDiff
                    - 0.005028072045695325 * Math.sin(latDiff) * Math.cos(latSum)
                    + 5.258157119912595e-06 * Math.sin(latDiff * 2.0) * Math.cos(latSum * 2.0)
                    - 6.8315010393431106e-09 * Math.sin(latDiff * 3.0) * Math.cos(latSum * 3.0));
            lat += remainder / aF0;
        } while (remainder >= 0.001);

        // nu and rho are the transverse and meridional radii of curvature at the converged
        // latitude.
        double nu = aF0 * Math.pow(1.0 - Math.sin(lat) * C2 * Math.sin(lat), -0.5);
        // aF0 * (1 - C2)
        double rho = 6332495.653389537 * Math.pow(1.0 - Math.sin(lat) * C2 * Math.sin(lat), -1.5);
        double nuRho = nu / rho;
        double eta2 = nuRho - 1.0;
        double tnn = Math.tan(lat);
        double tan2 = tnn * tnn;
        double rhoNu = rho * nu;
        double nu2 = nu * nu;
        double tan4 = tan2 * tan2;
        double secnn = 1.0 / Math.cos(lat);
        double nu4 = nu2 * nu2;

        double dE = easting - e0;
        double dE2 = dE * dE;

        // Series in powers of the easting offset from the central meridian, which corrects the
        // latitude and gives the longitude in radians.
        double latOsgb = lat - tnn / (rhoNu * 2.0) * dE2
                + tnn / (rhoNu * 24.0 * nu2) * (3.0 * tan2 + 5.0 + eta2 - 9.0 * tan2 * eta2) * dE2 * dE2
                - tnn / (rhoNu * 720.0 * nu2 * nu2) * (90.0 * tan2 + 61.0 + 45.0 * tan4) * dE2 * dE2 * dE2;
        double lonOsgb = long0 + secnn / nu * dE - secnn / (nu * 6.0 * nu2) * (nuRho + tan2 * 2.0) * dE * dE2
                + secnn / (120.0 * nu * nu4) * (28.0 * tan2 + 5.0 + 24.0 * tan2 * tan2) * dE * dE2 * dE2
                - secnn / (nu * 5040.0 * nu4 * nu2) * (662.0 * tan2 + 61.0 + 1320.0 * tan2 * tan2 + tan4 * tan2 * 720.0)
                * dE * dE2 * dE2 * dE2;

        //
        // convert from OSGB36 to WGS84
        //

        // prime vertical radius of curvature
        double nuA = a / Math.sqrt(1.0 - C2 * Math.pow(Math.sin(latOsgb), 2.0));

        // First convert to cartesian from spherical polar coordinates
        double x1 = Math.cos(latOsgb) * nuA * Math.cos(lonOsgb);
        double y1 = Math.cos(latOsgb) * nuA * Math.sin(lonOsgb);
        double z1 = 0.9933294602384026 * nuA * Math.sin(latOsgb); // (1 - C2)

        // Helmert transformation parameters
        double scale = 0.9999795106; // 1 + scale change of -20.4894 ppm
        double tx = 446.448; // WGS84 shift in m
        double ty = -125.157; // WGS84 shift in m
        double tz = 542.06; // WGS84 shift in m
        // rx=0.1502" ry=0.2470" rz=0.8421" in rads
        double rx = 7.281901490122e-07;
        double ry = 1.197489792317e-06;
        double rz = 4.0826160085431e-06;

        // Small-angle Helmert transform: scaling, rotation and translation from the OSGB36 to the
        // WGS84 datum.
        double x2 = scale * x1 - rz * y1 + ry * z1 + tx;
        double y2 = rz * x1 + scale * y1 - rx * z1 + ty;
        double z2 = -ry * x1 + rx * y1 + scale * z1 + tz;

        // Convert cartesian coordinates back to latitude and longitude

        // GRS 80 or WGS 84 semi-major axis constant in m
        double a2 = 6378137.000;
        // GRS 80 or WGS 84 eccentricity squared
        double C3 = 0.006694380035512838;

        double p = Math.sqrt(x2 * x2 + y2 * y2);

        // first approximation to latitude
        double lat2 = Math.atan2(z2, 0.9933056199644872 * p); // (1 - C3)

        // Three fixed iterations of the latitude refinement; no convergence test is made.
        for (int i = 0; i < 3; i++) {
            double nu3 = a2 / Math.sqrt(1.0 - Math.pow(Math.sin(lat2), 2.0) * C3);
            lat2 = Math.atan2(nu3 * C3 * Math.sin(lat2) + z2, p);
        }

        double lon2 = Math.atan2(y2, x2);

        LatLongType result = new LatLongType();
        // Example: 0.9 rad × 180 / 3.1415926535 ≈ 51.566 degrees, then rounded to six decimals.
        result.latitude = lat2 * 180.0 / 3.1415926535;
        result.latitude = Math.round(result.latitude * Math.pow(10, 6.0)) / Math.pow(10, 6.0);

        result.longitude = lon2 * 180.0 / 3.1415926535;
        result.longitude = Math.round(result.longitude * Math.pow(10, 6.0)) / Math.pow(10, 6.0);

        return result;
    }
}
