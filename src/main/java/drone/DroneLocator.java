package drone;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DroneLocator {

	private static Map<String, Flowable<DroneLocation>> droneFlowables = new HashMap<>();
	private static Map<String, DroneLocation> drones = new ConcurrentHashMap<>();

	static {
		// Move the drones every second
		Flowable.interval(1, TimeUnit.SECONDS).subscribe((t) -> moveDrones());
	}

	private static void moveDrones() {
		drones.values().forEach(DroneLocation::move);
	}

	private static boolean updateSubscriber(final FlowableEmitter<DroneLocation> emitter, final DroneLocation drone) {
		// Checked before the crash flag, so a drone below altitude 2 completes normally even if
		// crashed.
		if (drone.altitude < 2) {
			emitter.onComplete();
			return false;
		}
		if (drone.crashed) {
			emitter.onError(new RuntimeException(String.format("%s has crashed", drone.droneId)));
			return false;
		}
		emitter.onNext(drone);
		return true;
	}

	private static Flowable<DroneLocation> createFlowable(final String key) {
		// One DroneLocation per key, shared by the move timer and every subscriber.
		drones.computeIfAbsent(key, DroneLocation::new);

		// Each subscription to this Flowable starts its own one-second timer; takeWhile stops it
		// once updateSubscriber returns false, and a cancel disposes it.
		return Flowable.create(emitter -> {
			// Capture the drone variable now.
			// It will always refer to the same instance even if it is removed from drones.
			final DroneLocation drone = drones.get(key);
			// Send to the subscriber every second
			emitter.setDisposable(Flowable.interval(1, TimeUnit.SECONDS)
          .takeWhile(t -> updateSubscriber(emitter, drone)).subscribe(t ->{}));
		}, BackpressureStrategy.DROP);
	}

	public static Flowable<DroneLocation> fetch(final String modelName){
		// Repeated fetches for one name reuse the cached Flowable and drone.
		Flowable<DroneLocation> droneFlowable = droneFlowables.computeIfAbsent(modelName, DroneLocator::createFlowable);
		DroneLocation drone = drones.get(modelName);
		// Clearing the flag lets a crashed drone move and emit again on the next fetch.
		if(drone.crashed){
			drone.crashed = false;
		}
		// share() lets concurrent subscribers use one upstream timer while any stay subscribed.
		return droneFlowable.share();

	}

}
