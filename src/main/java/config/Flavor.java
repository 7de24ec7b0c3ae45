package config;

/**
 * Build flavour: this build is not the Amazon store build.
 */
public class Flavor {
    public static final boolean amazon = false;
}
