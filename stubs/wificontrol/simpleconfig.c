void simpleconfig_placeholder(void) {}
