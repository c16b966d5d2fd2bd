package drone;

public class DroneLocation {

	String droneId;
	double latitude;
	double longitude;
	int altitude;
	int count;
	boolean crashed = false;

	public DroneLocation(final String droneId) {
		this.droneId = droneId;

		// Starting position is random: latitude in [-90, 90), longitude in [-180, 180), altitude 0
		// to 99.
		latitude = -90.0 + 180 * Math.random();
		longitude = -180.0 + 360 * Math.random();
		altitude = (int) (100 * Math.random());
	}

	public int getAltitude() {
		return altitude;
	}

	/**
	 * making the drone move, to simulate real drone callings
	 */
	void move() {
		// Only DR10 can crash, with a one-in-two chance per move; a crashed drone stops moving
		// until fetch clears the flag.
		if (droneId.equals("DR10") && Math.random() > 0.5) {
			crashed = true;
		}
		if (!crashed) {
			int k = Math.random() > 0.5 ? 1 : -1;
			latitude += k;
			longitude += k;
			count++;
			// the drone decreases its altitude each step until count reaches 50; then it starts
			// increasing its altitude.
			if (count < 50)
				altitude--;
			else
				altitude++;

			// Resetting after 101 steps repeats the descend-then-climb cycle.
			if (count > 100) {
				count = 0;
			}
		}

	}

	@Override
	public String toString() {
		return String.format("id: %s lat: %f lon: %f alt: %d", this.droneId, latitude, longitude, altitude);
	}

}
