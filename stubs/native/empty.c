/*
 * Stand-in for native libraries that the app loads and does not build: Live2DCubismCore (a
 * vendor's), mtoolsteam and mtool_client (the MTool host app's). The Maven build compiles this
 * file once under each of those names; the libraries are empty, so loading them succeeds and
 * does nothing.
 */
