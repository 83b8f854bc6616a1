package splash;

/**
 * How the launch shows a splash screen.
 */
public interface SplashStrategy {
}
