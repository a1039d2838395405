package shared;

/** The service interface that the greeter bundle exports and the user bundle imports. */
public interface Greeter {
    String greet(String who);
}
