package drone;

public class Example {

	public static void main(final String[] args) throws InterruptedException {
		for (final String id : args) {
			// Print each location, then how the stream ended
			DroneLocator.fetch(id).subscribe(System.out::println,
					e -> System.out.println(e.getMessage()),
					() -> System.out.println(id + " has landed"));
		}
		// RxJava's threads are daemons: keep the program alive for about ten seconds
		Thread.sleep(10_000);
	}

}
