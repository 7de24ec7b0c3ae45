package config;

/**
 * Build flavour. This build is the plain one, not the Amazon app store build.
 */
public class Flavor {
    public static final boolean amazon = false;
}
