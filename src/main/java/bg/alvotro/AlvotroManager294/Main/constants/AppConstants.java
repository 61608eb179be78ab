/*
 * Fixed tables of user-facing text and option values, each entry identified by its array position.
 * deviceStatusMessages and statusColors are parallel arrays: index 3 gives "Please, open the
 * device first" and yellow. Adding or removing a message therefore needs a color at the same
 * position.
 */
package bg.alvotro.AlvotroManager294.Main.constants;

/**
 * Holds only static members, so everything is reached through the class name, and final stops
 * subclassing.
 */
public final class AppConstants {

    // Status messages
    public static final String[] deviceStatusMessages = new String[]{
        "Device opened sucessfully", // 0
        "Unable to open, still trying...", // 1
        "Device closed sucessfully", // 2
        "Please, open the device first", // 3
        "Command executed sucessfully"}; //4

    // Status messages colors
    public static final java.awt.Color[] statusColors = new java.awt.Color[]{java.awt.Color.green, java.awt.Color.pink, java.awt.Color.green, java.awt.Color.yellow, java.awt.Color.green};

    /**
     * Five titles at positions 0 to 4, from Control to Pulse.
     */
    public static final String[] modeTitles = new String[]{"Control", "Timer", "Weekly", "Calendar", "Pulse"};
    /**
     * Thirteen interval choices held as strings in ascending order, from 10 to 1000.
     */
    public static final String[] pulseIntervalValues = new String[]{"10", "20", "50", "100", "200", "300", "400", "500", "600", "700", "800", "900", "1000"};
    /**
     * Ten baud rates held as strings in ascending order, from 2400 to 128000.
     */
    public static final String[] baudRates = new String[]{"2400", "4800", "9600", "14400", "19200", "38400", "56000", "57600", "115200", "128000"};
    /**
     * Index 0 is ON and index 1 is OFF. The trailing spaces are part of each string, so any
     * comparison must include them.
     */
    public static final String[] stateLabels = new String[]{"ON (HIGH)   ", "OFF (LOW)   "};
    /**
     * Four labels, each padded with a different number of trailing spaces, so exact string matches
     * must keep that padding.
     */
    public static final String[] scheduleModes = new String[]{"AT SPECIFIC DATE", "ONLY WORKDAYS ", "ONLY WEEKEND     ", "EVERYDAY               "};
    /**
     * Each row is a pair of message and dialog title, at positions 0 to 24 as marked. Inserting a
     * row shifts every later index. Some messages hold \n for a second line.
     */
    public static final String[][] errorMessages = new String[][]{
        //Restrictions
        {"The number of devices can not be larger than 32.", "Restriction Error"}, // 0
        //Logical Errors
        {"'ON' field must be different than 'OFF' field.", "Logical Error"}, //1
        //Format errors
        {"'ON' and 'OFF' time fields are with format hh:mm:ss\nFor example: 23:12:01", "Format Error"},//2
        {"Date fields are with format dd.mm.yyyy\nFor example: 24.11.2010", "Format Error"},// 3
        {"Time fields are with format hh:mm:ss\nFor example: 23:12:01", "Format Error"},//4
        //Items count errors
        {"There is not selected device.", "Logical Error"},//5
        {"There are not devices in the list.", "Logical Error"},// 6
        {"There are not any states in the timer list.", "Logical Error"},// 7
        //File messages
        {"File not found!", "File Error"}, //8
        {"File could not be opened!", "File Error"}, //9
        {"File is loaded sucessfully.", "File Message"}, //10
        {"File is saved successfully.", "File Message"}, //11
        {"For some reason the file could not be saved.", "File Message"}, //12
        {"This file does not contain any records.", "File Message"}, //13
        //Adding messages
        {"The number of states for each relay can not be larger than 100.", "Restriction Error"},//14
        {"You can not add more than one state at the same time. ", "Logical Error"},//15
        {"There are not found devices!\nPlease reconnect, refresh and try again. ", "Connection Error"},//16
        {"There are not any events in the calendar list.", "Logical Error"},//17
        {"There is not selected event in the calendar list.", "Logical Error"}, //18
        {"There is not selected state in the timer list.", "Logical Error"}, //19
        {"DRM was unable to save this setting. \nPlease close the application, go to the application folder, open the application jar file and try again !", "Setting Error"},   //20
        {"Right now you can not control this device because it is not from Acme Devices Inc!\nIf you believe it is from us, please send us email at support@acme.example and we will help you.", "Error"},   //21
        {"The relay board can not be verified because acme database not found.\n Please check out your interenet connection and try again later.", "Error"},   //22
        {"Currently this operation is not supported by Linux.", "Error"},//23
        {"Invalid Port", "Error"}//24
    };
    /**
     * Sunday is at index 0, so java.util.Calendar's DAY_OF_WEEK value minus one selects the name;
     * for example, MONDAY (2) gives index 1.
     */
    public static final String[] weekdayNames = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    /**
     * Unlike every other member this field is not final, so any code may reassign it and all
     * readers then see the new value.
     */
    public static double defaultFactor = 1.8;
}
