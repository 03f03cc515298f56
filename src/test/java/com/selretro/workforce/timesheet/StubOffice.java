package com.selretro.workforce.timesheet;

import com.selretro.workforce.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import backoffice.BackOffice;

/**
 * The stub back office for the timesheet and van stock tests: started on a free port with the
 * stored user eng1 pointed at it, messages queued for eng1, and one exchange with it run as the
 * app's scheduled messaging service runs it.
 */
public final class StubOffice {
    private StubOffice() {
    }

    public static BackOffice start(String... settings) throws Exception {
        // Port 0 lets the system choose a free port; the data is read from stubs/server/data.
        return start(BackOffice.start(0, Paths.get("stubs/server/data")), settings);
    }

    /** Stores user eng1 with the settings (key, value pairs), the gateway at office. */
    public static BackOffice start(BackOffice office, String... settings) throws Exception {
        // Uses the port the office actually got.
        TestSupport.storeUser(office.port(), settings);
        return office;
    }

    /** Stops the office. */
    public static void stop(BackOffice office) {
        office.stop();
    }

    /** A payload of the length of text's bytes followed by the bytes. */
    public static byte[] sized(String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A four-byte big-endian length counts bytes, not characters: "ab" gives 00 00 00 02 61
        // 62.
        out.writeInt(b.length);
        out.write(b);
        return bytes.toByteArray();
    }

    /** A new job (NEWJOB_MSG): version, company, job number, then its 44 text fields. */
    public static byte[] job(int company, String jobNo, String description, String address) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF puts a two-byte length before each string, so one field can hold at most 65535
        // encoded bytes.
        out.writeUTF("1");
        out.writeInt(company);
        out.writeUTF(jobNo);
        // All 44 are written, empty ones too, so each field keeps its position.
        for (int i = 1; i <= 44; i++) {
            String field = "";
            if (i == 1) field = "ENG1";
            else if (i == 2) field = description;
            else if (i == 4 || i == 34) field = "ACC1";
            else if (i == 5 || i == 13) field = "0102241030";
            else if (i == 7) field = address;
            else if (i == 35) field = "Client";
            out.writeUTF(field);
        }
        return bytes.toByteArray();
    }

    /** The payload of a message the app sent: its int length, then that many bytes as text. */
    public static String sizedText(BackOffice.Received r) throws IOException {
        java.io.DataInputStream in = r.payloadReader();
        // readFully throws EOFException when the payload is shorter than its length says.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
