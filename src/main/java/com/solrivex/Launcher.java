package com.solrivex;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Starts the server from its jar, and again on every reload, each time in a class loader of its
 * own, so that a restart after an extracted update runs the new jar.
 */
public class Launcher {

    String[] args;

    public Launcher(String[] args) {
        this.args = args;
    }

    public void launch(String jarName) throws Exception {
        URL[] jar = {new File(jarName).toURI().toURL()};
        // The parent of the system loader is used so that the classes come from the named jar, and
        // not from the launcher's class path, afresh on each launch.
        Class<?> server = new URLClassLoader(jar, ClassLoader.getSystemClassLoader().getParent()).loadClass("com.solrivex.Server");
        // Server is called by reflection because it lives in the new loader, and the launcher
        // itself goes in as the Object argument.
        server.getMethod("start", String[].class, Object.class).invoke(server.newInstance(), args, this);
    }

    public static void main(String[] args) throws Exception {
        new Launcher(args).launch("server.jar");
    }
}
