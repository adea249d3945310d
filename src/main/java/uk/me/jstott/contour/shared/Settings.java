/*
 * Holds process-wide configuration as mutable static fields with built-in defaults, which
 * readSettingsFile can overwrite from a file of KEY=value lines. Each line is split at its first
 * '=' and passed to setValue, which compares the key exactly against the field names and ignores
 * keys it does not know. The file must be read before other code uses the fields, as Server.main
 * does before it builds the server.
 */
package uk.me.jstott.contour.shared;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Settings
{
	public static String SERVER_DB_HOST = "localhost";
	public static String SERVER_DB_DATABASE = "dtm";
	public static String SERVER_DB_USERNAME = null;
	public static String SERVER_DB_PASSWORD = null;
	
	public static String PRODUCER_DB_HOST = "localhost";
    public static String PRODUCER_DB_DATABASE = "dtm";
    public static String PRODUCER_DB_USERNAME = null;
    public static String PRODUCER_DB_PASSWORD = null;
	
	/**
	 * Read by the server when it opens its listening socket.
	 */
	public static int SERVER_PORT = 4445;
	/**
	 * Used by the server as the work unit queue's capacity, so it must be positive or the queue
	 * constructor throws.
	 */
	public static int SERVER_QUEUE_SIZE = 1000;
	
	public static String SRTM_DATA_PATH = "/media/usbdisk/dtm2/raw/";
	
    public static boolean METRES = true;
    public static boolean FEET = false;

    public static void readSettingsFile(String file)
    {
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while((line = reader.readLine()) != null)
            {
                // A limit of 2 keeps any later '=' in the value. Keys are not trimmed, so
                // "SERVER_PORT = 4445" gives the key "SERVER_PORT " (with a trailing space), which
                // matches nothing and is dropped silently.
                String[] pairs = line.split("=", 2);
                // Lines with no '=', blank lines included, are reported and skipped.
                if(pairs.length < 2)
                {
                    System.out.println("Can't parse settings line: " + line);
                    continue;
                }
                String key = pairs[0];
                String value = pairs[1];
                try
                {
                    setValue(key, value);
                }
                catch(NumberFormatException e)
                {
                    // Only the two integer keys can throw here; the field keeps its earlier value
                    // and the remaining lines are still read.
                    System.out.println("Can't parse settings line: " + line);
                }
            }
            reader.close();
        }
        catch (FileNotFoundException e)
        {
            // A missing file leaves every field at its default.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Keys are compared with equals, so case matters, and the value is stored exactly as written,
     * including any surrounding spaces.
     */
    private static void setValue(String key, String value) throws NumberFormatException
    {
        if(key.equals("SERVER_DB_HOST"))
        {
            SERVER_DB_HOST = value;
        }
        else if(key.equals("SERVER_DB_DATABASE"))
        {
            SERVER_DB_DATABASE = value;
        }
        else if(key.equals("SERVER_DB_USERNAME"))
        {
            SERVER_DB_USERNAME = value;
        }
        else if(key.equals("SERVER_DB_PASSWORD"))
        {
            SERVER_DB_PASSWORD = value;
        }
        else if(key.equals("PRODUCER_DB_HOST"))
        {
            PRODUCER_DB_HOST = value;
        }
        else if(key.equals("PRODUCER_DB_DATABASE"))
        {
            PRODUCER_DB_DATABASE = value;
        }
        else if(key.equals("PRODUCER_DB_USERNAME"))
        {
            PRODUCER_DB_USERNAME = value;
        }
        else if(key.equals("PRODUCER_DB_PASSWORD"))
        {
            PRODUCER_DB_PASSWORD = value;
        }
        else if(key.equals("SERVER_PORT"))
        {
            SERVER_PORT = Integer.parseInt(value);
        }
        else if(key.equals("SERVER_QUEUE_SIZE"))
        {
            SERVER_QUEUE_SIZE = Integer.parseInt(value);
        }
        else if(key.equals("SRTM_DATA_PATH"))
        {
            SRTM_DATA_PATH = value;
        }
        else if(key.equals("METRES"))
        {
            // parseBoolean gives true only for "true" in any letter case; any other text gives
            // false and never throws.
            METRES = Boolean.parseBoolean(value);
        }
        else if(key.equals("FEET"))
        {
            FEET = Boolean.parseBoolean(value);
        }
    }
}
