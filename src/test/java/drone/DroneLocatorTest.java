/*
 * Tests for DroneLocator.fetch, run on a virtual clock: the shared TestScheduler stands in for
 * every computation scheduler, so drones tick only when a test calls advanceTimeBy. drones() reads
 * the private static map by reflection, so tests can set altitude or crashed directly on the
 * object a stream emits. Tests share that map and clock and use distinct drone IDs.
 */
package drone;

import static org.junit.Assert.*;

import io.reactivex.Flowable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subscribers.TestSubscriber;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class DroneLocatorTest {

	// Drives both timers; set before DroneLocator is loaded
	static final TestScheduler scheduler = new TestScheduler();
	static {
		RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
	}

	@SuppressWarnings("unchecked")
	static Map<String, DroneLocation> drones() throws Exception {
		Field drones = DroneLocator.class.getDeclaredField("drones");
		drones.setAccessible(true);
		return (Map<String, DroneLocation>) drones.get(null);
	}

	static DroneLocation drone(final String id) throws Exception {
		return drones().get(id);
	}

	@Test
	public void follow() throws Exception {
		TestSubscriber<DroneLocation> ts = DroneLocator.fetch("DR1").test();
		DroneLocation d = drone("DR1");
		d.altitude = 50;
		// A second fetch of DR1 shares the same DroneLocation, as the later assertValues(d, d, d)
		// on both subscribers shows.
		TestSubscriber<DroneLocation> again = DroneLocator.fetch("DR1").test();
		for (int i = 0; i < 3; i++) {
			double lat = d.latitude, lon = d.longitude;
			scheduler.advanceTimeBy(1, TimeUnit.SECONDS);
			// Each second shifts latitude by exactly 1 and longitude by the same signed step.
			assertEquals(1, Math.abs(d.latitude - lat), 1e-9);
			assertEquals(d.latitude - lat, d.longitude - lon, 1e-9);
		}
		// Three ticks take altitude from 50 down to 47.
		assertEquals(47, d.altitude);
		ts.assertValues(d, d, d);
		again.assertValues(d, d, d);
		// A new drone fetched while the timer moves the drones does not stop the timer
		drones().put("DR5", new DroneLocation("DR5") {
			void move() {
				DroneLocator.fetch("DR6");
			}
		});
		scheduler.advanceTimeBy(2, TimeUnit.SECONDS);
		// Two more ticks give 45, so DR5's move, which calls fetch, did not stop the ticks.
		assertEquals(45, d.altitude);
		// A cancelled subscription stops its timer
		Flowable<DroneLocation> f = DroneLocator.fetch("DR4");
		AtomicInteger ticks = new AtomicInteger();
		// Every task scheduled now is swapped for a counter, so a tick left behind by the
		// cancelled subscription would show as a count.
		RxJavaPlugins.setScheduleHandler(r -> () -> ticks.incrementAndGet());
		f.test().cancel();
		RxJavaPlugins.setScheduleHandler(null);
		scheduler.advanceTimeBy(1, TimeUnit.SECONDS);
		assertEquals(0, ticks.get());
	}

	@Test
	public void landing() throws Exception {
		TestSubscriber<DroneLocation> ts = DroneLocator.fetch("DR2").test();
		DroneLocation d = drone("DR2");
		d.altitude = 3;
		TestSubscriber<DroneLocation> crashed = DroneLocator.fetch("DR3").test();
		drone("DR3").altitude = 1;
		drone("DR3").crashed = true;
		scheduler.advanceTimeBy(2, TimeUnit.SECONDS);
		// DR2 starts at altitude 3 and completes within two seconds with one location, while
		// crashed DR3 completes with none.
		ts.assertResult(d);
		crashed.assertResult();
	}

	@Test
	public void crash() throws Exception {
		Flowable<DroneLocation> f = DroneLocator.fetch("DR10");
		DroneLocation d = drone("DR10");
		d.altitude = 50;
		d.crashed = true;
		TestSubscriber<DroneLocation> ts = f.test();
		scheduler.advanceTimeBy(1, TimeUnit.SECONDS);
		ts.assertFailureAndMessage(RuntimeException.class, "DR10 has crashed");
		// Fetching DR10 again clears crashed on the same object.
		DroneLocator.fetch("DR10");
		assertFalse(d.crashed);
	}

	@Test
	public void moveRules() {
		// Down while the count is under 50, up after, and the count starts again after 101 moves
		DroneLocation d = new DroneLocation("DR1");
		d.altitude = 100;
		for (int i = 1; i <= 102; i++) {
			d.move();
			// Altitude goes 99 to 51 over moves 1 to 49, 52 to 103 over moves 50 to 101, then 102
			// at move 102.
			assertEquals(i < 50 ? 100 - i : i < 102 ? i + 2 : 102, d.altitude);
		}
		assertFalse(d.crashed);
		// DR10 crashes one move in two (a chance of 2^-64 to miss); a crashed drone stays put
		DroneLocation dr10 = new DroneLocation("DR10");
		for (int i = 0; i < 64; i++)
			dr10.move();
		double lat = dr10.latitude;
		int altitude = dr10.altitude;
		// This 65th move must leave the crashed drone's latitude and altitude unchanged.
		dr10.move();
		assertTrue(dr10.crashed);
		assertEquals(lat, dr10.latitude, 0);
		assertEquals(altitude, dr10.altitude);
	}

}
