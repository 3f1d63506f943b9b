/*
 * Shows live ADS-B traffic around the device's GPS position by tying a radio receiver, a GPS
 * listener, a remote server and a custom drawing view together. MyThread posts a message each
 * second to myViewUpdateHandler, which runs on the UI thread and does the work for that tick: it
 * checks for a new GPS fix, posts it to the server on a background thread, copies aircraft from
 * the Scheduler, and fetches nearby aerodromes every 11 ticks. It then hands everything to
 * DrawView. The location listener, connectivity receiver, preference listener and HTTP threads
 * write static fields that the handler reads on its next tick. The radio source is opened through
 * an external driver launched by intent, and only once it reports open does startAnalyzer start
 * the Scheduler thread.
 */
package com.melviren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * All connections and calls to GUI are done on this class
 */

public class DisplayActivity extends Activity implements IQSourceInterface.Callback
{

	// Variables

    private static boolean dispoServeur = false;			// Flag to defined if server is available
    
	private static TextView texteView;						// Display TextView variable

    /**
     * Tuning frequency in hertz, 1 090 000 000 Hz = 1090 MHz, applied by both createSource and
     * startAnalyzer.
     */
    public static final long ADSB_FREQUENCY = 1090000000;	// ADSB frequency for decoding
    public static final int BUFF_SIZE = 24064;				// ADSB message size for decodind
    /**
     * Sizes both aircraft arrays; the handler copies scheduler.getNbAviondetected() entries into a
     * slot each, so the count the scheduler reports must not exceed 30.
     */
    public static final int MAX_AVION_DETECTED = 30;		// Max number of aircraft detected
    
    /**
     * Bearing and altitude of the latest GPS fix, written by ChangementPosition and read by the
     * handler when it posts the position.
     */
    private static float bearingavion;
    private static double altavion;
    
    /**
     * Request code given to startActivityForResult in openSource and matched in onActivityResult
     * to recognise the driver's reply.
     */
    public static final int RTL2832U_RESULT_CODE = 1234;	// RTL2832 ResultCode returned by RTL2832 driver
   
    /**
     * Last Location object from the listener, forwarded as is to DrawView together with
     * statusPositionGPS.
     */
    private static Location PositionGPS ;					// Localized position from GPS
    /**
     * True only on a tick whose fix time differs from the previous tick's, so it marks a fresh fix
     * rather than a valid one.
     */
    private static boolean statusPositionGPS ;
	private static final String LOGTAG = "DisplayActivity";	// LogTag for Freq Analyser
	private static final String RECORDING_DIR = "RFAnalyzer";	// Directory for recording files
    
    /**
     * Sent as the identavion query value of the aerodrome request; nothing in this class assigns
     * it after initialisation, while the position POST uses its own local value instead.
     */
    private static String identAvion = ""; 
    
    /**
     * Body of the last successful position POST, null after any failed attempt; DrawView receives
     * it on every tick through setAvion.
     */
    private static String ligneLue = null;
    /**
     * Full text of the last aerodrome response, each line ending in '\n', or null after a failed
     * request.
     */
    private static String ligneLueAD = null;   
      
    /**
     * Fix time in whole seconds, 0 until the first fix arrives; the handler compares it with
     * oldGpsTime.
     */
    private static long newGpsTime = 0;
   
    private static double latavion = 0.0D;						// Latitude from GPS
    private static double lonavion = 0.0D;						// longitude from GPS
    /**
     * Fix time already reported by the handler; compared with newGpsTime to decide whether a fix
     * is new.
     */
    private static long oldGpsTime = 0;							// used to detect if position has been update
    /**
     * Set by the aerodrome thread after storing ligneLueAD and cleared by the handler once the
     * text is handed to DrawView, so each fetched list is delivered once.
     */
    private static boolean etatLectureAD = false;
    
    private static int CODE_RETOUR = 1;                   					// Return code, 1 default
    /**
     * Tick counter cycling 0 to 10; the aerodrome request is made only when it is 0, i.e. once
     * every 11 one-second ticks.
     */
    private static int compteur = 0;                   						// Counter for server call

    /**
     * These defaults are overwritten in onCreate, first with the same constants and then with the
     * stored preferences.
     */
    private static Boolean param_UseLastKnowPosition = false;	
    private static Boolean param_ProjectPosition = true;
    private static Boolean param_CollisionAlarmEnabled = true;
    private static Boolean param_DisplayADEnabled = true;
    
  
    /**
     * Separation thresholds kept as text because preferences store them as strings;
     * initializeApplicationConstants parses them with Integer.valueOf, which throws on non-numeric
     * text.
     */
    private static String param_HorizontalSeparation = "200";
    private static String param_VerticalSeparation = "200";  
    /**
     * Either the literal marker "unknown" or a decimal coordinate written by onStop or the exit
     * dialog with Double.toString.
     */
    private static String param_LastLatitudeKnowPosition;
    private static String param_LastLongitudeKnowPosition;
    private static String param_FrequencyCorrectionPPM;
	/**
	 * Display type as stored text; parsed to typeOfDisplay and sent to DrawView.
	 */
	private static String param_TypeOfDisplay = "0";
	/**
	 * Read again each time a request URL is built, so a changed preference applies from the next
	 * request.
	 */
	private static String param_ServerAddress = "203.0.113.1";	// Host[:port] of the position and aerodrome server

    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly; without this
     * reference the listener could be garbage collected and stop receiving changes.
     */
    private PreferenceChangeListener mPreferenceListener;	// Used for listening if a preference has been changed

    
	private static String texte_affiche = "";  
	private static String texte_suite = "";
    private static float speedavion;
    /**
     * Number of valid leading entries in avionDetected; slots beyond it keep stale objects and are
     * ignored.
     */
    private static int nbAvionDetected = 0;						// Number of aircraft detected
    /**
     * Number of valid leading entries in avionADSBlocalised, rebuilt from zero by
     * findlocalisedAvionADSB each tick.
     */
    private static int nbAvionADSBlocalised = 0;				// Number of aircraft localised
     
    /**
     * 0 until the driver replies; onActivityResult then sets 1 for success or 2 to 6 for the
     * reported error kinds.
     */
    private static int status_RTL2832U = 0;						// Status of RTL2832 driver
    
    private static int typeOfDisplay;
    private static boolean autoGainMode;
    private static boolean manuelGainMode;
    private static long frequency;
    private static int tunerType;
    private static int sampleRate;
    private static int gain;
    private static int frequencyCorrection;
    private static long valSeuilDistance;
    /**
     * Separation thresholds forwarded to DrawView; onCreate presets 300 and 200, but a successful
     * preference read replaces both with the stored values, "200" by default.
     */
    private static long valSeuilDeltaZ;
    private static double lastLatitudeKnowPosition;
    private static double lastLongitudeKnowPosition;
    
    

    /**
     * Created in onCreate and acquired in onStart and onResume, released in onPause.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Connectivity flag written by mConnReceiver; reset to false in onCreate and onStart until the
     * next broadcast.
     */
    private boolean dispoReseau;
    private LocationManager sysLocalisation = null;
    private Thread myThread = null;
    
    private DrawView drawView;
    /**
     * GPS listener registered in onStart; it only stores values, and the handler does the
     * processing.
     */
    private ChangementPosition changements = new ChangementPosition();

    // Freq Analyser
    
    int START_REQ_CODE = 1;
    
    /**
     * Created lazily by createSource on the first startAnalyzer call.
     */
    private IQSourceInterface source = null;    
    /**
     * Set by startAnalyzer before the source is opened, so onIQSourceReady knows to run
     * startAnalyzer again once the driver is ready.
     */
    private boolean running = false;							// Flag that freq analyser is runing
    private Scheduler scheduler = null;							// Scheduler thread for freq analyer
    private File recordingFile = null;							// Recording file
    /**
     * When true, startAnalyzer writes the raw samples to a timestamped file; nothing in this class
     * sets it.
     */
    private boolean recordingStatus = false;						// true : when recording
    
    /**
     * Filled with placeholder objects in onCreate; the handler then replaces the leading slots
     * with the scheduler's objects each tick.
     */
    private aircraft[] avionDetected = new aircraft[MAX_AVION_DETECTED];
    /**
     * Objects are allocated once in onCreate and reused: findlocalisedAvionADSB copies fields into
     * them instead of replacing them.
     */
    private avionADSB[] avionADSBlocalised = new avionADSB[MAX_AVION_DETECTED];
    
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread and may touch drawView directly.
     */
    private Handler myViewUpdateHandler = new Handler() 
    {
        //  Messages are received from Timer and Processed 

        @Override
        public void handleMessage(Message msg) 
        {
            // Only what == 1, the tick sent by MyThread, does any work; other messages go straight
            // to the superclass.
            switch (msg.what) 
            {           
                case 1:
                	
                	/* Check if a new GPS position arrived */
                	
                	statusPositionGPS = false;
                	
                	// Example: after a fix at second 1000 is reported, oldGpsTime is 1000; the
                	// next tick with no new fix finds them equal and leaves the status false,
                	// while a fix at second 1001 sets it true again.
                	if((newGpsTime != 0) && (newGpsTime != oldGpsTime))
                	{
                		statusPositionGPS = true;
                		oldGpsTime = newGpsTime;
                	}
                	
                	// The position is posted only on a fresh fix with network, so at most once per
                	// new fix.
                	if(statusPositionGPS && dispoReseau) 
                	{	                    	                    	
                		// Values are copied into finals now, on the UI thread, so the POST sends
                		// the fix of this tick even if the listener overwrites the statics before
                		// the thread runs.
                		final boolean statPosGps = statusPositionGPS;
	                    final boolean dispRes = dispoReseau;
	                    final String text_Lat = String.valueOf(latavion);
	                    final String text_Lon = String.valueOf(lonavion);
	                    final String text_Alt = String.valueOf(altavion);
	                    final String text_Vit = String.valueOf(speedavion);
	                    final String text_Bear = String.valueOf(bearingavion);
	                    final String text_Time = String.valueOf(newGpsTime);

	                    /* Sending position to server */
	                    
	                	new Thread(new Runnable() 
	                	{
	                		
	                		@Override
	                		public void run() 
	                		{
	                			try 
	                			{
	                				if(statPosGps && dispRes)
	                				{	                					                				                					
	                					// A new client for each request; the call blocks, which is
	                					// why it runs on its own thread and not on the UI thread.
	                					HttpClient client = new DefaultHttpClient();
	                					HttpPost requete = new HttpPost("http://" + param_ServerAddress + "/receptionADSB.php");                               
	                					// This local shadows the static identAvion, so the POST
	                					// always identifies itself with the fixed text.
	                					String identAvion = "X-ADSB";
	                					List<NameValuePair> donnees = new ArrayList<NameValuePair>();
	                					donnees.add(new BasicNameValuePair("identavion", identAvion));
	                					donnees.add(new BasicNameValuePair("latavion", text_Lat));
	                					donnees.add(new BasicNameValuePair("lonavion",text_Lon));
	                					donnees.add(new BasicNameValuePair("altavion", text_Alt));
	                					donnees.add(new BasicNameValuePair("vitavion", text_Vit));
	                					donnees.add(new BasicNameValuePair("bearavion", text_Bear));
	                					donnees.add(new BasicNameValuePair("timeavion", text_Time));

	                					if(identAvion.length() > 0)
	                					{
	                						// Fields are sent as a UTF-8 form body, e.g.
	                						// latavion=48.5 for a latitude of 48.5.
	                						requete.setEntity(new UrlEncodedFormEntity(donnees, "utf-8"));
	                						HttpResponse reponse = client.execute(requete);	                						
	                						// Only status 200 counts as success; the body becomes
	                						// ligneLue and reaches DrawView on a later tick, since
	                						// this thread finishes after the handler has already
	                						// pushed the old value.
	                						if(reponse.getStatusLine().getStatusCode() == 200)
	                						{
	                							dispoServeur = true;
	                							ligneLue = EntityUtils.toString(reponse.getEntity());
	                						}
	                						else
	                						{
	                							ligneLue = null;
	                							dispoServeur = false;
	                						}
	                					}
	                				}
	                			}
	                			catch (ClientProtocolException ex) 
	                			{
	                				// Any protocol or I/O failure clears the last response and
	                				// marks the server unavailable, which the view shows on the
	                				// next tick.
	                				ligneLue = null;
	                				dispoServeur = false;
	                				ex.printStackTrace();
	                			} 
	                			catch (IOException ex) 
	                			{
	                				ligneLue = null;
	                				dispoServeur = false;
	                				ex.printStackTrace();
	                			}
	                		}
	                	}).start();	                	
                	}
                	
                	// The scheduler exists only after the source opened and startAnalyzer ran
                	// again, so before that no aircraft are copied and the view keeps its last
                	// lists.
                	if(scheduler != null)
                	{
                		// References are copied as returned by the scheduler; the count bounds how
                		// many slots the view reads.
                		nbAvionDetected = scheduler.getNbAviondetected();                		                 		
                		for(int i = 0; i < nbAvionDetected; i++)
                		{
                			avionDetected[i] = scheduler.getAviondetected(i);
                		}
                		
                		/* Call function to find aircraft localised */
                		
                		findlocalisedAvionADSB();
                		// findlocalisedAvionADSB must run before this call, since it rebuilds the
                		// array and count given to the view.
                		drawView.setAvionADSB(nbAvionADSBlocalised, avionADSBlocalised);
                		drawView.setAvionDetected(nbAvionDetected, avionDetected);
                	}
                	
                	// Aerodromes are requested only on a tick that also has a fresh fix and
                	// network while the counter is 0; a stale fix at that tick skips the request
                	// for the whole 11-tick cycle.
                	if(statusPositionGPS && dispoReseau && (compteur == 0))
                	{
                		
                		/* Ask server for aerodromes near the current position */
                    	
	                    new Thread(new Runnable() 
	                    {
	                    	@Override
	                    	public void run() 
		                    {
		                		try
		                		{
		                	       HttpClient client = new DefaultHttpClient();
		                	       // Unlike the POST, this reads the live statics when the thread
		                	       // runs; values are concatenated without encoding, so an empty
		                	       // identAvion produces "identavion=&latavion=...".
		                	       HttpGet get = new HttpGet("http://" + param_ServerAddress + "/requestAD.php?identavion=" + identAvion + "&latavion=" + latavion + "&lonavion=" + lonavion);
		                	       HttpResponse reponse = client.execute(get);
		                	       if(reponse.getStatusLine().getStatusCode() == 200)
		                	       {
		                	    	   dispoServeur = true;
		                	    	   // Scanner splits the body into lines and the loop
		                	    	   // re-appends '\n' after each, so the stored text ends with
		                	    	   // a newline even if the body did not.
		                	    	   Scanner lecture = new Scanner(reponse.getEntity().getContent());
		                	    	   StringBuilder contenu = new StringBuilder();
		                	    	   while(lecture.hasNextLine())
		                	    	   {
		                	    		   contenu.append(lecture.nextLine() + '\n');
		                	    	   }		                	    	   
		                	    	   ligneLueAD = contenu.toString();
		                	    	   // Set only after ligneLueAD is stored, so the handler never
		                	    	   // delivers a partly built text.
		                	    	   etatLectureAD = true;
		                	       }
		                	       else
		                	       {
		                	    	   ligneLueAD = null;
		                	    	   dispoServeur = false;
		                	       }
                		        }
		                		catch (Exception e) {ligneLueAD = null;dispoServeur = false;e.printStackTrace();}
	                        }
	                    }).start();
                	}                	 
                	
                	// Example: ticks with counter 0 may request; 1 to 10 do not; on reaching 11 it
                	// resets to 0, giving one request chance every 11 seconds.
                	compteur++;
                	
                	/* Used to ask server only every 11 seconds */
                	
                	if(compteur > 10)
                	{
                		compteur = 0;
                	}
                	
                	// Every tick pushes the network and server flags and the last POST response;
                	// the aerodrome text is pushed only when a new one arrived.
                	drawView.setDispoReseau(dispoReseau);
                	drawView.setDispoServeur(dispoServeur);
                	drawView.setAvion(ligneLue);
                	
                	if(etatLectureAD)
                	{
	                	drawView.setAerodromes(ligneLueAD);
	                	etatLectureAD = false;
                	}
                		
                	drawView.setPositionGPS(statusPositionGPS, PositionGPS);
                	// Requests a redraw so DrawView paints the state just set.
                	drawView.invalidate();
                	
                	break;
            }
            super.handleMessage(msg);
        } 
    } ;
    /**
     * Registered in onResume and unregistered in onPause, so dispoReseau is only updated while the
     * activity is in the foreground.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isConnected = false;
            // Null when no network is active, which leaves isConnected false.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            {
                isConnected = true;
            }
            if (isConnected)
            {
            	dispoReseau = true;
            }
            else
            {
            	dispoReseau = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {    	
        // Steps run in this order because initializeApplicationConstants calls drawView.setParam,
        // so drawView must exist before preferences are applied.
        super.onCreate(savedInstanceState);
         
        // Makes the hardware volume keys adjust the media stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
              
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE); 
        // Only created here; acquisition happens in onStart and onResume.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
               
        sysLocalisation = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        // The statics outlive an activity instance within the same process, so they are reset here
        // to avoid carrying old responses or flags into a new instance.
        oldGpsTime = 0;
        ligneLue = null;
        ligneLueAD = null;
        dispoReseau = false;
        etatLectureAD = false;
        statusPositionGPS = false;
        compteur = 0;
        
    	drawView = new DrawView(this);
    	drawView.setBackgroundColor(Color.BLACK);
    	drawView.setSoundEffectsEnabled(true);
    	setContentView(drawView);

		/* First Initialize default value and then Read Preference for custom values */
    	    	
    	valSeuilDistance = 300;
    	valSeuilDeltaZ = 200;
    	
		param_UseLastKnowPosition = false;
		param_ProjectPosition = true;
		param_CollisionAlarmEnabled = true;
		param_DisplayADEnabled = true;
	    param_HorizontalSeparation = "200";
	    param_VerticalSeparation = "200";
	    param_LastLatitudeKnowPosition = "unknown";
	    param_LastLongitudeKnowPosition = "unknown";
	    param_FrequencyCorrectionPPM = "0";
	    param_TypeOfDisplay = "0";
	        
        // A parse error from a malformed preference lands in this catch, leaving whatever values
        // were already set and skipping setParam for the view.
        try
    	{            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);            
            mPreferenceListener = new PreferenceChangeListener();
            prefs.registerOnSharedPreferenceChangeListener(mPreferenceListener);
            
            /* Read parameters from preference */
            
            param_TypeOfDisplay = prefs.getString("prefTypeOfDisplay", "0");
            param_UseLastKnowPosition = prefs.getBoolean("prefUseLastKnownPosition", false);
            param_ProjectPosition = prefs.getBoolean("prefProjectPosition", true);
            param_DisplayADEnabled = prefs.getBoolean("prefDisplayAD", true);
            param_CollisionAlarmEnabled = prefs.getBoolean("prefCollisionAlarmEnabled", true);
    	    param_HorizontalSeparation = prefs.getString("prefHorizontalDistance", "200");
    	    param_VerticalSeparation = prefs.getString("prefVerticalDistance", "200");   
    	    param_LastLatitudeKnowPosition = prefs.getString("prefLastLatKnowPosition", "unknown");
    	    param_LastLongitudeKnowPosition = prefs.getString("prefLastLonKnowPosition", "unknown");
    	    param_FrequencyCorrectionPPM = prefs.getString("prefPPMCorrection", "0");                    
    	    param_ServerAddress = prefs.getString("prefServerAddress", "203.0.113.1");
        	
    	    /* Set values in DisplayActivity ans send them to Drawview) */
    	    
    	    initializeApplicationConstants();            
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
  	
        // Allocates every slot so findlocalisedAvionADSB can write fields into avionADSBlocalised
        // without null checks.
        for(int i = 0; i<MAX_AVION_DETECTED; i++)
		{
			avionDetected[i] = new aircraft();
			avionADSBlocalised[i] = new avionADSB();
		}
        
        // Starts the one-second tick source; it runs until interrupted by onDestroy or the exit
        // dialog.
        myThread = new Thread(new MyThread());
        myThread.start();
    }
    
    @Override
    protected void onStart() 
    {   
        super.onStart();                                                       
        
        // Clears shared state so the first ticks after a restart show nothing stale; the network
        // flag stays false until mConnReceiver reports.
        ligneLue = null;
        ligneLueAD = null;
        dispoReseau = false;
        statusPositionGPS = false;
        compteur = 0;
        
        // Minimum time and distance of 0 ask for every GPS fix the provider produces.
        sysLocalisation.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, changements);
        wakeLock.acquire();
        
        /* Start Analyser if not running */
        
        if (!running)
            startAnalyzer();   
    }

    @Override
    protected void onStop() 
    {
        super.onStop();

        // Saves only if the last tick saw a fresh fix, so an old or absent position is not
        // written.
        if (statusPositionGPS)
        {
            try 
            {                                   	
            	/* Save last know position in preference thant can be used if option is checked */
            	
 		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
 		        SharedPreferences.Editor editor = prefs.edit();
 	            // Stored as strings because initializeApplicationConstants reads the same keys
 	            // with getString and parses them with Double.valueOf.
 	            editor.putString("prefLastLatKnowPosition",Double.toString(latavion));
 	            editor.putString("prefLastLonKnowPosition",Double.toString(lonavion));  
 	            // commit writes synchronously, and it also triggers PreferenceChangeListener,
 	            // which re-reads every preference.
 	            editor.commit();  	 	   
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
    }
        
    @Override
    protected void onResume() 
    {        
    	// Resetting the counter makes the next fresh-fix tick ask for aerodromes at once.
    	compteur = 0;
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));	
        wakeLock.acquire();
        super.onResume();
    }
        
    @Override
    protected void onPause() 
    {        
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two must stay balanced.
        unregisterReceiver(mConnReceiver);
        wakeLock.release();
        super.onPause();
    }
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();       
        // Stops and joins the scheduler before the source is closed, so the scheduler thread does
        // not keep reading a closed source.
        stopAnalyzer();
        
        if (source != null && source.isOpen())
        {
            source.setExit(0);
            source.close();
        }
        
        try 
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Sends the driver's iqsrc URI with its own option; if no installed app handles the
            // scheme, the exception is only logged.
            intent.setData(Uri.parse("iqsrc://-x"));
            startActivity(intent);
        } 
        catch (ActivityNotFoundException e) 
        {
            Log.e(LOGTAG, "onDestroy: RTL2832U is not installed");
        }
        
        /* Clear all thread */
        
        Thread[] array = new Thread[Thread.activeCount()];
        Thread.enumerate(array);
        for (Thread t : array) {
            if (!t.isInterrupted())
            {
                t.interrupt();
            }
        }            
    }
       
    private void registerReceivers() 
    {
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    
    /* Method to process result code with external product (RTL2832 for example) */    
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {                          
        // The result is handled in a Runnable posted to the UI thread, so the Toast calls are made
        // there.
        this.runOnUiThread(new Runnable()
        {
        	public void run()
        	{
                if (requestCode == RTL2832U_RESULT_CODE)					// Check is code is for RTL2832
                {
                	/* Selon le code retour fixe un message */
                	
                    if (resultCode == RESULT_OK) 
                    {
                    	status_RTL2832U = 1;                    	
                    } 
                    else
                    {                        
                        try 
                        {
                            // The error id defaults to -1 when the extra is missing, which falls
                            // through to the default branch; an id of 3 also has no case and gives
                            // status 6.
                            int error = data.getIntExtra("marto.rtl_tcp_andro.RtlTcpExceptionId", -1);
                            switch (error) 
                            {
                                case 0:
                                	status_RTL2832U = 2;
                                	Toast.makeText(DisplayActivity.this, "RTL2832 : permission denied", Toast.LENGTH_LONG).show();
                                    break;
                                case 1:
                                	status_RTL2832U = 3;
                                	Toast.makeText(DisplayActivity.this, "RTL2832 : root required", Toast.LENGTH_LONG).show();
                                    break;
                                case 2:
                                	status_RTL2832U = 4;
                                	Toast.makeText(DisplayActivity.this, "RTL2832 : no devices found", Toast.LENGTH_LONG).show();
                                    break;
                                case 4:
                                	status_RTL2832U = 5;
                                	Toast.makeText(DisplayActivity.this, "RTL2832 : reconnect the device", Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                	status_RTL2832U = 6;
                                	Toast.makeText(DisplayActivity.this, "RTL2832 : unknown exception", Toast.LENGTH_LONG).show();
                                    break;
                            }
                        } 
                        catch (Exception e) 
                        {                                               	
                        }
                    }
                }
        	}
        });   
    }    
    
    /**
     * Called when the driver reports the source ready; because startAnalyzer set running before
     * opening, this second call finds the source open and starts the scheduler.
     */
    @Override
    public void onIQSourceReady(IQSourceInterface source) 
    {
        if (running)
            startAnalyzer();
    }

    @Override
    public void onIQSourceError(final IQSourceInterface source, final String message) 
    {
        // The Toast is posted to the UI thread so it can be shown from whatever thread reports the
        // error.
        runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                Toast.makeText(DisplayActivity.this, "Error with Source [" + source.getName() + "]: " + message, Toast.LENGTH_LONG).show();
            }
        });
        // Stops the analyzer first, then closes the source only if it is still open, so a second
        // error does not close it twice.
        stopAnalyzer();

        if (this.source != null && this.source.isOpen())
            this.source.close();
    } 
    
    /* Method to initialise RTL2832 libray */
    
    public boolean createSource() 
    {    	
        // Host and port must match the ones passed to the driver in the URI built by openSource.
        source =  new RtlsdrSource("127.0.0.1", 1234);
        
        /* First Value to initiate RTL2832 dongle */
        
        frequency = ADSB_FREQUENCY;							// fixed value 1090Mhz
        // 2 000 000 samples per second.
        sampleRate = 2000000;                               // fixed value 2 MHz
                
        ((RtlsdrSource) source).setAutomaticGainControl(true);
        source.setFrequency(frequency);
        source.setSampleRate(sampleRate);
        // Uses the PPM value parsed in onCreate; later preference changes reach the source through
        // initializeApplicationConstants.
        source.setFrequencyCorrection(frequencyCorrection);   
        
        return true;
    }

    /**
     * Launches the external driver for a result and then calls source.open; the driver's outcome
     * arrives separately in onActivityResult.
     */
    public boolean openSource() 
    {    
    	/* Read RTL2832 only if present */
    	
    	if (source != null && source instanceof RtlsdrSource) 
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("iqsrc://-a 127.0.0.1 -p 1234 -n 1"));
                startActivityForResult(intent, RTL2832U_RESULT_CODE);
            } 
            catch (ActivityNotFoundException e1) 
            {
                Log.e(LOGTAG, "createSource: RTL2832U is not installed");
                new AlertDialog.Builder(this).setTitle("RTL2832U driver not installed!")
                        .setMessage("You shall first install the (free) RTL2832U driver to use RTL-SDR dongles")
                        .setPositiveButton("Install from Google Play", new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) 
                            {
                                // Opens the driver's store listing so the user can install it.
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=marto.rtl_tcp_andro"));
                                startActivity(marketIntent);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    }
                }).show();
                // False makes startAnalyzer show its Toast and clear running, so onIQSourceReady
                // will not restart the analyzer.
                return false;
            }
        }
        // Reached only when the driver intent was sent; its return value decides whether
        // startAnalyzer reports the source as unavailable.
        return source.open(this, this);
    }

    public void startAnalyzer() 
    {
        // Stopping first ensures at most one Scheduler thread and one recording run at a time.
        stopAnalyzer();
        running = true;

        if (source == null)
        {
            if (!createSource())
                return;
        }

        // When the source is not open yet, this call only opens it; the scheduler starts on the
        // later call from onIQSourceReady.
        if (!source.isOpen()) 
        {
            if (!openSource()) 
            {
                Toast.makeText(this, "RTL2832 Source not available", Toast.LENGTH_LONG).show();
                
                running = false;
            }
        }
        else 
        {
        	// Frequency and rate are applied again here because the driver may have just opened
        	// the device.
        	frequency = ADSB_FREQUENCY;                         // fixed value 1090Mhz            
        	sampleRate = 2000000;      
            manuelGainMode = false;
        	
            /* Automatic Gain control */
        	
        	((RtlsdrSource) source).setAutomaticGainControl(true);
        	            	
        	// Tuner type 5 gets manual gain with a fixed value; every other tuner type has manual
        	// gain off.
        	tunerType = ((RtlsdrSource) source).getTunerType();
        	
        	/* Specific manual gain for tuner type 5 */
        	
        	if(tunerType == 5)
        	{
            	((RtlsdrSource) source).setManualGain(true);
            	((RtlsdrSource) source).setGain(402);        		
        	}
        	else
        	{
            	((RtlsdrSource) source).setManualGain(false);
        	}
        	
            /* Set all parameters */
        	
            source.setFrequency(frequency);
            source.setSampleRate(sampleRate);

            /* Start Scheduler thread */
            
            scheduler = new Scheduler(source, this);
            // The scheduler reads from the open source and decodes aircraft, which the handler
            // pulls from it each tick.
            scheduler.start();

            runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                	// Posted to the UI thread because window flags must be changed there and
                	// startAnalyzer can be called from a source callback.
                	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

            if (recordingStatus) 
            {               

                String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                // The name is a yyyy-MM-dd-HH-mm-ss timestamp in US locale followed by
                // "_RTL_Sps.iq", so each start creates a new file.
                String filename = simpleDateFormat.format(new Date()) + "_RTL_Sps.iq";
                
                recordingFile = new File(externalDir + "/" + RECORDING_DIR + "/" + filename);
                // mkdir creates only the last directory level; if the parent directory is missing,
                // the open fails and is logged instead of recording.
                recordingFile.getParentFile().mkdir();

                try 
                {
                    scheduler.startRecording(new BufferedOutputStream(new FileOutputStream(recordingFile)));
                } 
                catch (FileNotFoundException e1) 
                {
                    Log.e(LOGTAG, "showRecordingDialog: File not found: " + recordingFile.getAbsolutePath());
                }
            }
        }
    }

   
    
    
    /* Method to stop Freq Analyser */
    
    public void stopAnalyzer()
    {
        // Recording is stopped before the scheduler so the stream is closed while the scheduler
        // still exists.
        if (scheduler != null) 
        {
            stopRecording();
            scheduler.stopScheduler();
        }

        // Threads are compared by name; if the scheduler thread itself calls this method, it skips
        // the join, because joining itself would wait forever.
        if (scheduler != null && !scheduler.getName().equals(Thread.currentThread().getName())) 
        {
            try 
            {
                scheduler.join();
            } 
            catch (InterruptedException e1) 
            {
                Log.e(LOGTAG, "startAnalyzer: Error while stopping Scheduler.");
            }
        }

        running = false;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run() 
            {
            	// Undoes the keep-screen-on flag set in startAnalyzer.
            	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
   
    public void stopRecording()
    {
        // Needs a non-null scheduler; stopAnalyzer calls it only after checking that.
        if (scheduler.isRecording())
            scheduler.stopRecording();

        if (recordingFile != null) 
        {
            final String filename = recordingFile.getAbsolutePath();
            // Integer division by 1 000 000, so 2 500 000 bytes shows as 2 MB and files under 1
            // 000 000 bytes show 0.
            final long filesize = recordingFile.length() / 1000000;
            runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    Toast.makeText(DisplayActivity.this, "Recording stopped: " + filename + " (" + filesize + " MB)", Toast.LENGTH_LONG).show();
                }
            });
            // Cleared so a later stopAnalyzer call does not report the same file again.
            recordingFile = null;
        }
    }

	/* Method to retrieve GPS Information */
	
    class ChangementPosition implements LocationListener
    {    	   
        /**
         * Runs on the thread that registered the listener and only stores values; the handler
         * turns them into display and server updates on its next tick.
         */
        @Override
        public void onLocationChanged(Location newPositionGPS)
        {       
        	PositionGPS = newPositionGPS;
	        // Milliseconds are truncated to seconds, so fixes at 1000500 ms and 1000900 ms both
	        // give 1000 and the second is not seen as new.
	        newGpsTime = newPositionGPS.getTime() / 1000;	        
	        latavion = newPositionGPS.getLatitude();
	        lonavion = newPositionGPS.getLongitude();
	        altavion = newPositionGPS.getAltitude();
	        speedavion = newPositionGPS.getSpeed();
	        bearingavion = newPositionGPS.getBearing();	                		                        
        }
                
        public void onGpsStatusChanged(int event) 
        {                           
        }

        @Override
        public void onStatusChanged(String fournisseur, int statut, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String fournisseur) 
        {
        }

        @Override
        public void onProviderDisabled(String fournisseur) 
        {            
        	// Shows a message only; the stored position stays, and the handler stops reporting
        	// fresh fixes because newGpsTime no longer changes.
        	Toast.makeText(getApplicationContext(), "GPS disabled",Toast.LENGTH_LONG ).show();
        }
    };
    
    /**
     * Sends a what = 1 tick about once per second; sleep clears the interrupt flag, so the catch
     * sets it again and the while condition ends the loop.
     */
    class  MyThread implements Runnable
    {
        public void run()
        {                        
            while (!Thread.currentThread().isInterrupted()) 
            {                  
                Message m = new Message();
                m.what = 1;                              
                myViewUpdateHandler.sendMessage(m);
                try 
                {
                    Thread.sleep(1000);
                } 
                catch (InterruptedException e) 
                {
                    Thread.currentThread().interrupt();
                }
            }                         
	    }	    
    }
    
    
    //used to find local aiframe
    
	public void findlocalisedAvionADSB()
	{
		// Compacts into the front of avionADSBlocalised those detected aircraft whose latitude,
		// altitude, speed and track are all nonzero; example: three detected with the second at
		// altitude 0 gives a count of 2, using slots 0 and 1.
		nbAvionADSBlocalised = 0;
		
		for(int i=0; i< nbAvionDetected; i++)
		{			 			
			if(avionDetected[i].lat != 0.0 && avionDetected[i].lat != 0.0 && avionDetected[i].altitude != 0 && avionDetected[i].speed != 0 && avionDetected[i].track != 0)
			{			
				avionADSBlocalised[nbAvionADSBlocalised].flight = avionDetected[i].flight;
				avionADSBlocalised[nbAvionADSBlocalised].addr = avionDetected[i].addr;
				avionADSBlocalised[nbAvionADSBlocalised].lat = avionDetected[i].lat;
				avionADSBlocalised[nbAvionADSBlocalised].lon = avionDetected[i].lon;
				avionADSBlocalised[nbAvionADSBlocalised].altitude = avionDetected[i].altitude;
				avionADSBlocalised[nbAvionADSBlocalised].speed = avionDetected[i].speed;
				avionADSBlocalised[nbAvionADSBlocalised].track = avionDetected[i].track;
				avionADSBlocalised[nbAvionADSBlocalised].seen = avionDetected[i].seen;
				nbAvionADSBlocalised++;
			}
		}
	}
	
	/*  Read parameters from preference manager */

	private void initializeApplicationConstants()
	{
		// Integer.valueOf throws on non-numeric text; both callers run this inside code where such
		// an exception ends the update before setParam.
		typeOfDisplay = Integer.valueOf(param_TypeOfDisplay);
		
		valSeuilDistance = Integer.valueOf(param_HorizontalSeparation);
		valSeuilDeltaZ = Integer.valueOf(param_VerticalSeparation);
		
		frequencyCorrection = Integer.valueOf(param_FrequencyCorrectionPPM);
		
		// Both coordinates start at 0.0 and are replaced by the parsed strings saved by onStop or
		// the exit dialog.
		lastLatitudeKnowPosition = 0.0;
		lastLongitudeKnowPosition = 0.0;
				
		if(param_LastLatitudeKnowPosition != "unknown")
		{
			lastLatitudeKnowPosition = Double.valueOf(param_LastLatitudeKnowPosition); 
		}
		
		if(param_LastLongitudeKnowPosition != "unknown")
		{
			lastLongitudeKnowPosition = Double.valueOf(param_LastLongitudeKnowPosition);
		}
				
	    // Forwards the parsed thresholds, flags, last position and display type to the view in one
	    // call.
	    drawView.setParam(valSeuilDistance, valSeuilDeltaZ, param_UseLastKnowPosition, param_DisplayADEnabled, param_ProjectPosition, param_CollisionAlarmEnabled,
	    		lastLatitudeKnowPosition, lastLongitudeKnowPosition, typeOfDisplay);
	        
	    // The source does not exist yet during onCreate, so the correction is applied here only
	    // for later changes to a live source.
	    if(source != null)
	    {
	    	source.setFrequencyCorrection(frequencyCorrection);	        
	    }        
	}
	
	/**
	 * Whatever key changed, every preference is read again and re-applied, including when onStop
	 * commits the last known position.
	 */
	class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
        	/* Read new parameters from preference manager */
        	
            param_TypeOfDisplay = prefs.getString("prefTypeOfDisplay", "0");
            param_UseLastKnowPosition = prefs.getBoolean("prefUseLastKnownPosition", false);
            param_ProjectPosition = prefs.getBoolean("prefProjectPosition", true);
            param_DisplayADEnabled = prefs.getBoolean("prefDisplayAD", true);
            param_CollisionAlarmEnabled = prefs.getBoolean("prefCollisionAlarmEnabled", true);
    	    param_HorizontalSeparation = prefs.getString("prefHorizontalDistance", "200");
    	    param_VerticalSeparation = prefs.getString("prefVerticalDistance", "200");
    	    param_LastLatitudeKnowPosition = prefs.getString("prefLastLatKnowPosition", "unknown");
    	    param_LastLongitudeKnowPosition = prefs.getString("prefLastLonKnowPosition", "unknown");
    	    param_FrequencyCorrectionPPM = prefs.getString("prefPPMCorrection", "0");
    	    param_ServerAddress = prefs.getString("prefServerAddress", "203.0.113.1");
    	    
    	    /* Set new values in DisplayActivity and send them to drawview) */
    	    
    	    initializeApplicationConstants();
        }
    }
	
	@Override
	public void onBackPressed() 
	{		
		// Not cancelable, so only Yes or No closes it; No simply dismisses it.
		new AlertDialog.Builder(this)
		.setMessage("Are you sure you want to exit?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
		     public void onClick(DialogInterface dialog, int id) 
		     {		    	 		    	     
		    	// Same save as onStop, done here because the process is killed below and later
		    	// lifecycle callbacks may not run.
		    	if (statusPositionGPS)
		        {
		            try 
		            {                                   	
		            	/* Save last know position in preference thant can be used if option is checked */
		            	
		 		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		 		        SharedPreferences.Editor editor = prefs.edit();
		 	            editor.putString("prefLastLatKnowPosition",Double.toString(latavion));
		 	            editor.putString("prefLastLonKnowPosition",Double.toString(lonavion));  
		 	            editor.commit();  	 	   
		            } 
		            catch (Exception e) 
		            {
		                Log.e(LOGTAG,"onBackPressed: exception when shared preference");
		            }
		        }
		     
		     	// Stop Freq Analyser

		        stopAnalyzer();       
		        
		        if (source != null && source.isOpen())
		        {
		            source.setExit(0);
		            source.close();
		        }
		        
		        try 
		        {
		            Intent intent = new Intent(Intent.ACTION_VIEW);
		            intent.setData(Uri.parse("iqsrc://-x"));
		            startActivity(intent);
		        } 
		        catch (ActivityNotFoundException e) 
		        {
		            Log.e(LOGTAG, "onBackPressed: RTL2832U is not installed");
		        }		        
		        
		        /* Clear all thread */
		        
		        Thread[] array = new Thread[Thread.activeCount()];
		        Thread.enumerate(array);
		        for (Thread t : array) {
		            if (!t.isInterrupted())
		            {
		                t.interrupt();
		            }
		        }  
		        
		        // Ends the process at once, so all cleanup above must finish before this call.
		        android.os.Process.killProcess(android.os.Process.myPid());		        
		     }
		     
		})
		.setNegativeButton("No",null)
		.show();  
	}
}
