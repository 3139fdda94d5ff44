/*
 * Stand-in for the fingerprint module's serial side: socat links two pseudo-terminals, and a
 * thread answers on one of them with a FingerprintModule. The other one's path is what
 * new Device(context, path, baudRate) is given.
 */
package com.elbelix.finger.print.standin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

public final class SerialFrontEnd {
    private final Process socat;
    private final Thread thread;
    private final File moduleLink;
    private final String hostPath;

    /**
     * Links a new pseudo-terminal pair with the host's end at hostPath.
     */
    public SerialFrontEnd(final FingerprintModule module, String hostPath) throws IOException, InterruptedException {
        module.rawImage = false;
        this.hostPath = hostPath;
        File folder = Files.createTempDirectory("fp-module").toFile();
        // socat removes its links when it ends, so the folders are empty at exit.
        folder.deleteOnExit();
        moduleLink = new File(folder, "module");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + hostPath,
                "pty,raw,echo=0,link=" + moduleLink).redirectErrorStream(true).start();
        while (!moduleLink.exists() || !new File(hostPath).exists()) {
            if (!socat.isAlive()) {
                throw new IOException("socat ended with " + socat.exitValue());
            }
            Thread.sleep(10);
        }
        final RandomAccessFile line = new RandomAccessFile(moduleLink, "rw");
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    int count;
                    while ((count = line.read(buffer)) > 0) {
                        module.write(buffer, 0, count);
                        while ((count = module.read(buffer, 0, buffer.length)) > 0) {
                            line.write(buffer, 0, count);
                        }
                    }
                } catch (IOException e) {
                    // The line closed when socat ended.
                } finally {
                    try {
                        line.close();
                    } catch (IOException e) {
                        // Nothing is left to release.
                    }
                }
            }
        }, "fp-module-serial");
        thread.start();
    }

    /**
     * Links the pair in a new temporary folder.
     */
    public static SerialFrontEnd start(FingerprintModule module) throws IOException, InterruptedException {
        File folder = Files.createTempDirectory("fp-host").toFile();
        folder.deleteOnExit();
        return new SerialFrontEnd(module, new File(folder, "host").getPath());
    }

    public String path() {
        return hostPath;
    }

    public void stop() throws InterruptedException {
        socat.destroy();
        socat.waitFor();
        thread.join();
    }
}
