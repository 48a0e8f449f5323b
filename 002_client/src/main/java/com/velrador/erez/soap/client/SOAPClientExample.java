package com.velrador.erez.soap.client;

import java.net.URL;

/**
 * Runs SOAPClient once against a web service: logs in, lists a folder, copies a file, adds a job
 * and reads its status, writes and reads back IPTC fields, logs out, printing what comes back.
 *
 *   SOAPClientExample <service URL> <user> <password> <folder> <file in that folder>
 */
public class SOAPClientExample {

    public static void main(String[] args) throws Exception {
        if(args.length < 5) {
            System.err.println("usage: SOAPClientExample <service URL> <user> <password> <folder> <file>");
            System.exit(1);
        }
        // The trailing '/' lets file names be appended; the listing still gets the folder as
        // typed.
        String folder = args[3].endsWith("/") ? args[3] : args[3] + "/";
        String file = folder + args[4];
        String copy = folder + "copy-of-" + args[4];

        SOAPClient client = new SOAPClient(new URL(args[0]));
        boolean in = client.login(args[1], args[2]);
        System.out.println("login: " + in);
        if(!in) return;

        FileInfo[] files = client.fileList(args[3], false);
        System.out.println("files in " + args[3] + ":");
        // fileList may answer null, which lists nothing.
        for(int i=0; files != null && i<files.length; i++) {
            System.out.println("  " + files[i].name + (files[i].folder ? "/" : "") + "  " + files[i].size + " bytes  " + files[i].modified);
        }

        System.out.println("copy " + file + " to " + copy + ": " + client.fileCopy(file, copy));

        // The target appends ".jpg" to the copy's name, e.g. "pics/copy-of-a.png.jpg".
        long job = client.jobAdd(file, copy + ".jpg", "jpeg");
        // Read once, right after adding, so the status may be neither done nor failed; it is then
        // printed bare.
        JobInfo status = client.jobGetStatus(job);
        System.out.println("job " + job + ": status " + status.status + (status.status == SOAPClient.kJobStatusDone ? " (done)" : status.status == SOAPClient.kJobStatusFailed ? " (failed)" : ""));

        IPTCField title = new IPTCField();
        // Dataset 5 is the object name and 120 the caption.
        title.dataset = 5;
        title.value = "Example title";
        IPTCField caption = new IPTCField();
        caption.dataset = 120;
        caption.value = "Written by SOAPClientExample";
        System.out.println("update IPTC of " + file + ": " + client.fileUpdateIPTCFields(file, new IPTCField[] { title, caption }));
        IPTCField[] fields = client.fileGetIPTCFields(file);
        for(int i=0; fields != null && i<fields.length; i++) {
            System.out.println("  IPTC " + fields[i].dataset + ": " + fields[i].value);
        }

        client.logout();
        System.out.println("logged out");
    }
}
