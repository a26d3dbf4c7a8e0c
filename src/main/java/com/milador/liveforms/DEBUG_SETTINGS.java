package com.milador.liveforms;

import android.location.Location;
import android.util.Log;

import com.milador.liveforms.milador.MiladorStrokesCollection;

/* You need to setup debugging by
 * - Setting DEBUG_MODE to true and
 * - Set configure a debugger in the setupDebug method before it works
 */

public class DEBUG_SETTINGS {
	private static final String TAG = "DEBUG_SETINGS";
	public static Boolean DEBUG_MODE = false; // Set to false to disable debugging shortcut menu etc.
	/**
	 * Picks the setupDebug branch. It is compared with the device constants below and with two
	 * literal names.
	 */
	private static String DEBUGGER = "tester"; // Change to change debugging profile, see setupDebug conditions for debugger names

	// Hard cast used if not empty strings and OVERWRITE_USER_SERVER is true
	public static String username;
	public static String password;
	public static String server;
	public static Boolean OVERWRITE_USER_SERVER = false;
	public static final int debugMenuItemNumber = 20;
	
	// Set to true will save last recorded strokes file to strokesFileDumpName which can be sent by menu choice 'Sent last strokes'
	public static Boolean SAVE_STROKESFILE = false;
	public static String strokesFileDumpName = "last_strokesfile";
	
	// You can hard code a test html here if needed
	public static String testHTML= "<html>\n" +
			"   <head>\n" +
			"      <title>DiagNotes Green 3.0 pen</title>\n" +
			"   </head>\n" +
			"   <body bgcolor=\"#eeeeee\">\n" +
			"      <div class=\"wrapper\">\n" +
			"         <h1>DiagNotes Green 3.0 pen</h1>\n" +
			"       \t <form action=\"https://10.211.55.18/formidable/appserver/api/v1/documents/769\" method=\"get\" enctype=\"multipart/form-data\"><label for=\"textfield1\">Textfield1</label>\n" +
			"            <input type=\"text\" name=\"textfield1\" value=\"l\"/>\n" +
			"            <input id=\"submit\" onClick=\"onClick()\" type=\"submit\" name=\"Submit\"/>\n" +
			"            <input type=\"reset\"/>\n" +
			"         </form>\n" +
			"      </div>\n" +
			"   </body>\n" +
			"</html>";
	
	/* ------------------------------------------- */
	// These are the built in debuggers, set DEBUG_MODE = true and set DEBUGGER to the debugger
	// who wants to use. Identified by their serial hash
	private static final String Good_looking_debugger_Nexus_5 = "04a3f9ef252301da";
	private static final String Erik_Nexus5 = "nonononononon";
	private static final String Lemi_Nexus5 = "04d738130de41bc0";
	/**
	 * Holds the same text as the default DEBUGGER, though setupDebug compares with the literal
	 * "tester" rather than this constant.
	 */
	private static final String Pedro = "tester";
	

	
	// Sets debug settings.
	public static void setupDebug() {
		// Only this branch sets OVERWRITE_USER_SERVER. The others fill username, password and
		// server but leave the flag as it was, which by default is false.
		if(DEBUGGER.equals(Good_looking_debugger_Nexus_5)) {
			OVERWRITE_USER_SERVER = true;
			username = "debugger.one@mail.example";
			password = "<password>";
			server = "192.168.43.74";
		} else if (DEBUGGER.equals("Good looking debugger")){
			username = "debugger.one@mail.example";
			password = "<password>";
			server = "192.168.1.140";
		} else if (DEBUGGER.equals(Erik_Nexus5)){
			username = "debugger.two@mail.example";
			password = "";
			server = "server-two.example";
		} else if (DEBUGGER.equals(Lemi_Nexus5)){
			username = "debugger.three@mail.example";
			password = "";
			server = "server-three.example";
		} else if (DEBUGGER.equals("tester")){

			// DON'T FORGET TO CHANGE VALUE DEBUGGER TO tester
			username = "support@mail.example";
			password = "<password>";
			server = "demo-server.example";
		}
	}
	
	//Load the last done strokesFile and send it to Formidable
	public static void sendLastStrokesFile(PenPusherService pushService, MainActivity mainActivity){
		// Reads the dump named strokesFileDumpName, which exists only after a submit with
		// SAVE_STROKESFILE on. Without it nothing is sent and the error is only logged.
		MiladorStrokesCollection temp_strokesCollection = new MiladorStrokesCollection(DEBUG_SETTINGS.strokesFileDumpName);
		
		if(!temp_strokesCollection.getFileObject().exists()){
			Log.e(TAG, "No debug strokesfile found, you have to submit something in debug mode first");
		} else{
			Log.i(TAG, "Sending last strokes file");
				
			PenDocumentStorage documents = pushService.getPenDocuments();
			
			PenDocument newDocument = new PenDocument(temp_strokesCollection);
			newDocument.setStatus(PenDocument.Status.NEW);
			mainActivity.notifyPenDocumentsChanged();
			
			newDocument.setLocation(new Location("I am a debugger"));
				
			// Add to document storage
			documents.add(newDocument);
			// Sorting happens after the add so the new document takes its place in the list; save
			// then persists only that document.
			documents.sort();
			Log.i(TAG, "Persisting pen document with formidable id: " + newDocument.getFormidableId());
			documents.save(newDocument);
		}
		
	}
}
