package inner;

/** A class that only a jar nested in a bundle holds. */
public class Inner {
}
