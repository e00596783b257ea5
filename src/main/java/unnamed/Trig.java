package unnamed;

/**
 * Integer trigonometry on whole degrees, with results scaled by 1000. For example, sin(30) returns
 * 500.
 */
public class Trig
{
    /** Table containing values of sine at angle
     *  intervals of 1 degree, for use in determining
     *  values of sine and cosine */
    private static final int sinTable[] =
    {  0,   17,   35,   52,   70,   87,  105,  122,  139,  156,  174,  191,
        208,  225,  242,  259,  276,  292,  309,  326,  342,  358,  375,  391,
        407,  423,  438,  454,  469,  485,  500,  515,  530,  545,  559,  574,
        588,  602,  616,  629,  643,  656,  669,  682,  695,  707,  719,  731,
        743,  755,  766,  777,  788,  799,  809,  819,  829,  839,  848,  857,
        866,  875,  883,  891,  899,  906,  914,  921,  927,  934,  940,  946,
        951,  956,  961,  966,  970,  974,  978,  982,  985,  988,  990,  993,
        995,  996,  998,  999,  999, 1000, 1000};

     /** Table containing values of tan at angle
     *  intervals of 1 degree, for use in determining
     *  initial values of angle */
    private static final int tanTable[] =
    {  0,   17,   35,   52,   70,   87,  105,  123,  141,  158,  176,  194,
       213,  231,  249,  268,  287,  306,  325,  344,  364,  384,  404,  424,
       445,  466,  488,  510,  532,  554,  577,  601,  625,  649,  675,  700,
       727,  754,  781,  810,  839,  869,  900,  933,  966, 1000, 1036, 1072,
      1111, 1150, 1192, 1235, 1280, 1327, 1376, 1428, 1483, 1540, 1600, 1664,
      1732, 1804, 1881, 1963, 2050, 2145, 2246, 2356, 2475, 2605, 2747, 2904,
      3078, 3271, 3487, 3732, 4011, 4331, 4705, 5145, 5671, 6314, 7115, 8144,
      9514,11430,14301,19081,28636,57290};

    /**
     * Calculate value of sine for a given angle
     * @param angle angle to determine value of sine for
     * @return value of sine * 1000
     */
    public static int sin(int angle)
    {
        // Valid input is 0..360. Anything outside that range falls through to the last line and
        // can index outside the table.
        if (angle >= 0 && angle <= 90) return sinTable[angle];
        if (angle > 90 && angle <= 180) return sinTable[180 - angle];
        if (angle > 180 && angle <= 270) return -sinTable[angle - 180];
        // Covers angles 271..360. For example, sin(330) = -sinTable[30] = -500.
        return -sinTable[360 - angle];
    }

    /**
     * Calculate value of cosine for a given angle
     * @param angle angle to determine value of cosine for
     * @return value of cosine * 1000
     */
    public static int cos(int angle)
    {
        if (angle >= 0 && angle <= 90) return sinTable[90 - angle];
        if (angle > 90 && angle <= 180) return -sinTable[angle - 90];
        if (angle > 180 && angle <= 270) return -sinTable[270 - angle];
        // Covers angles 271..360. For example, cos(300) = sinTable[30] = 500.
        return sinTable[angle - 270];
    }

    /**
     * Rotate a point (x,y) around the origin by a given angle
     * @param x x-coordinate of point to rotate
     * @param y y-coordinate of point to rotate
     * @param angle angle in degrees to rotate
     * @return x-coordinate of rotated point
     */
    public static int rotateX(int x, int y, int angle)
    {
        // Both products are scaled by 1000, so dividing by 1000 brings the result back to units of
        // x and y. Truncation moves it toward zero.
        return (x * cos(angle) - y * sin(angle)) / 1000;
    }

    /**
     * Get the angle in degrees of a point from the origin
     * @param tx x-coordinate of point
     * @param tz y-coordinate of point
     * @return angle in degrees from origin
     */
    public static int angle(int tx, int tz)
    {
        int theta = 0;      // return variable
        int result = 0;     // used to calculate ratio of tx / tz

        if(tz == 0) // dividing by 0 would cause an exception
		        theta = 90;
        else
		{
	          // The ratio is scaled by 1000 to match tanTable. For example, tx=1, tz=1 gives 1000,
	          // which is found at index 45.
	          try {result = Math.abs(tx) * 1000 / Math.abs(tz);}
              catch (Exception error) {result = 60000;}
              // if the ratio is over the max in the tanTable
              if(result > tanTable[tanTable.length - 1])
              theta = 89;
			  // else if required, search for the value in the table
     	      else if(result != 0)
			          { int count = 1; // start at 1 so count - 1 stays in range
                        // Finds the first index whose value is at least result while the previous
                        // value is below it, which rounds the ratio up to the next whole degree.
                        for(;tanTable[count]<result || tanTable[count-1]>=result;count++) {}
                        theta = count;
                      }
        }
        // adjust for the quadrant
        if(tx < 0 && tz > 0) theta = 360 - theta;
        // Angles are measured from the +z axis toward +x. Both components negative gives the third
        // quadrant, so 180 is added.
        if(tx < 0 && tz < 0) theta += 180;
        if(tx > 0 && tz < 0) theta = 180 - theta;
        if(tz == 0)
        {
            if(tx < 0) theta = 270;
            else theta = 90;
        }
        // With tz == 0 handled above, this makes a point straight along -z read 180. A point along
        // +z stays at 0.
        if(tx == 0) {if(tz < 0) theta = 180;}
        return theta;
    }

}
