/* Stand-in for the NDK's C++ runtime libgnustl_shared.so: SysbsWebService loads it by name before
 * its own library. The app's library here is plain C and needs nothing from it. */
