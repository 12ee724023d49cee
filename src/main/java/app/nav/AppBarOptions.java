package app.nav;

/**
 * Extra options of AppBarConfig; none are set (PageMainHome passes null).
 */
public class AppBarOptions {
}
