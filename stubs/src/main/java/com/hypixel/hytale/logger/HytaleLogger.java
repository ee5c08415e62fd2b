package com.hypixel.hytale.logger;

/** Stand-in for the Hytale server's logger: prints each entry with its level and the plugin's name. */
public class HytaleLogger {
    private final String name;

    public HytaleLogger(String name) {
        this.name = name;
    }

    public Api atWarning() {
        return new Api("WARN");
    }

    public class Api {
        private final String level;

        private Api(String level) {
            this.level = level;
        }

        public void log(String message) {
            System.out.println("[log " + level + " " + name + "] " + message);
        }
    }
}
