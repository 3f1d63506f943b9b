package com.melviren;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("deprecation")
public class DrawView extends View implements View.OnTouchListener {
	
	private Paint paint = new Paint(); 
	private Paint paint2 = new Paint();

	private int x,y, radius1,radius2,radius3,radius4, width, height;
	private int xc,yc,tailleCible,tailleAD, nbAvionDetected;
	private String text_info;
	
	private int xtm1,ytm1, xtm2,ytm2, xtp1,ytp1, xtp2,ytp2;
	private int xtc1,ytc1, xtc2,ytc2;
	private int textSize ;
	
	private int xtx, ytx;

	private Paint labelPaint ;

	private Point p1, p2, p3;

    // Position GPS (si statusPositionGPS est actif), reseau et serveur
	private int statusPositionGPS = 0; //indique si position GPS chargée 0=gps non chargé, 1=gps chargé
	private int reseauDisponible = 0; // indique si le réseau est disponible, 0=réseau non dispo, 1=réseau ok
	private int serveurDisponible = 0; // indique la réponse du serveur, 0=pas de réponse, 1=serveur ok
	private boolean statusWarning = false;
	private long newGpsTime, oldGpsTime; // heure de la derniere localisation gps

	private String text_Lat = "Latitude  : ";
	private String text_Lon = "Longitude : ";
	private String text_Time = "Tps UTC : ";
	private String text_ligneLue = "";
	private String text_echelle = "";
	private String text_dispoReseau = "reseau non défini";

	
	private Location PositionGpsAvion = null;
	private double lastLatitudeKnowPosition, lastLongitudeKnowPosition;
	private static double latitudeAvion,longitudeAvion, altitudeAvion, bearingAvion, vitesseAvion;
	private boolean bearingAvionValid, gps_allume;
	private double distanceMaxDetect ;
	private double echelle;

	// Avions à portée 
	private  static double[] dxAvionDetect,dyAvionDetect, dzAvionDetect, vitAvionDetect, bearingAvionDetect;
	private  String[] labelAvionDetect;

	// Aérodromes à portée
	private  static double[] dxAdDetect,dyAdDetect;
	private  String[] labelAdDetect;
	private  String[] typeAdDetect;
	private  static double[] latAdDetect,lonAdDetect;
	private  static int nbreAdDetect = 0; 

	// Avions localisés par un SBS ADSB
    public static final int 	MAX_AVION_DETECTED = 30;		
	private static double[] dxAvionADSB,dyAvionADSB, dzAvionADSB, vitAvionADSB, bearingAvionADSB;
	private  static double[] latAvionADSB,lonAvionADSB;
    private  static int[] altAvionADSB;
    private  static long[] timeAvionADSB;
    private  static int[] addrAvionADSB;
    private  static  int[] colorAvionADSB;
	private  static boolean[] visibleAvionADSB;      
	private  static int[] alarmAvionId;
	private	 static boolean alarmDetect=false;
	private  static int nbreAvionDetect;
	private static int nbAvionADSB=0;
	private  String[] labelAvionADSB;

	private static double dlat, dlon, rayonTerrestre; // rayon terrestre en km
	
	// Informations sur les avions localisés par la radio
	private static boolean messageADSB;
    private aircraft[] avionDetected = new aircraft[MAX_AVION_DETECTED];
	private int distanceAvion;
	private String distanceAvionString; // distance entre avion référence et avion detecte si ADSB, vide si pas d'info ADSB
	private String flightNumber = "";

	// Paramètres liés au scheduler
	private Scheduler scheduler = null;
	private boolean isInit = false;
	private	boolean modeTest;
	private static int CODE_RETOUR=1;
	private Context context;

	// Option modifiées dans les préférences, ici conservées en local
	private long valSeuilDistance, valSeuilDeltaZ;
	private boolean optionAffichageDirectionAvion = true; // do we display the direction of aircrafts
	private boolean optionAffichageIdentAvion = true; // do we display the name of aircrafts
	private boolean optionUseLastKnowPosition = false; // should we use last known position (use it if option is true and gps_status=0)
	private boolean optionAffichageAD = false; // should we display airports
	private boolean optionProjectPosition = true; // should we project aircraft position (option only activated when aircrafts are project further than 2sec)
	private boolean optionCollisionAlarmEnabled = true; //if true display aircraft in red when Dx or Dz out of boundaries
	private int typeOfDisplay; // 0 = graphical display, 1 = list display

	public static MediaPlayer mMediaPlayer ;
	private  AudioManager mAudioManager ;

    private  RectF mRect;

    public DrawView(Context context) {
		super(context);
		this.context = context;
		this.setOnTouchListener(this);
	}

	
	@Override
  	public void onDraw(Canvas canvas) {

		// A player must exist before the first isPlaying call on the alarm path. playsound later
		// releases it and replaces it with a new player each time the alarm sounds.
		if (mMediaPlayer == null){
			mMediaPlayer = new MediaPlayer();
		}

		// Initialisation des parametres d'affichage	
	    if (isInit==false){  
	        statusPositionGPS = 0;
	        alarmAvionId = new int[50];
	        modeTest = false;
	        width = canvas.getWidth();
	    	height = canvas.getHeight();
	    	
	    	// taille de l'echelle graphique
	    	x = width/2;
	    	y = height/2;
	    	// centrage de la couronne autour de la croix
	    	xc = width/2;
	    	yc = height/2;

	     	// radius3 is half the width, so the outer ring touches both screen edges. radius1 and
	     	// radius2 are the 1/3 and 2/3 rings.
	     	radius2 = xc*2 / 3; 
	     	radius3 = xc ; 
	     	radius1 = xc*1 / 3; 
	     	radius4 = (int) ( radius3 * 1.05 );
	     	
	        // Position du bouton Param (taille du rectangle et position en abscisse)
	        xtc1=(int) (12.50*(((float) width)/ 24)); 
	        xtc2=(int) (14.60*(((float) width)/ 24));
	
	        // position en y (fonction de width et height)
	        ytc1= (int) (0.09*height*0.1875); // *0.1875 pour centrer le bouton
	    	ytc2= (int) (0.09*height*(1.0-0.1875)); // *0.8125 pour finir
	         	
	     	// Taille des infos
	    	textSize = width/24;
	    	// Target half-size scales with width: 24 px at width 1080.
	    	tailleCible = 12*width/540;
	    	tailleAD = radius1/5;
	    	
				PositionGpsAvion = null;
				oldGpsTime = 0; 
				distanceMaxDetect = 24;
				// Pixels per km of offset: the full width spans twice distanceMaxDetect. Width
				// 1080 at 24 gives 22.5 px per km, so a target 24 km east sits on the right edge.
				echelle = width/(2.0* distanceMaxDetect);
				isInit = true;
				nbreAvionDetect = 0;
				// The counts are static but the label and type arrays belong to this view, so a
				// new view starts with none.
				nbreAdDetect = 0;
				nbAvionADSB = 0;
				rayonTerrestre = 6371; // rayon terrestre en km
				bearingAvionValid = false;
				gps_allume = false;
				
	   	}  	// fin init

	    // AFFICHAGE DE L'ECRAN EN MODE RADAR GRAPHIQUE
		if(typeOfDisplay == 0) {
			// Dessin des traits vert foncé tous les 10° (haut de l'écran) 
	     	paint.setColor(0xFF006600);           
			// The ticks are drawn out to radius4, 5% beyond the outer ring. The black disc drawn
			// next covers them inside radius3, so only short marks outside the ring remain.
			// Drawing the disc first would leave full spokes across the radar.
			for (double angle =0; angle < 360; angle += 10) {
				double alpha = Math.toRadians(angle);
				x = (int) ( radius4 * Math.sin(alpha) );    
				y = (int) ( radius4 * Math.cos(alpha) );    // Compute y using angle
				canvas.drawLine(xc, yc, xc + x, yc - y, paint);
			}		
			
			// Dessin des traits suivant une échelle radar (haut de l'écran)
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.GREEN);            
			for (double angle =0; angle < 360; angle += 30) {
				double alpha = Math.toRadians(angle);
				x = (int) ( radius4 * Math.sin(alpha) );    
				y = (int) ( radius4 * Math.cos(alpha) );    // Compute y using angle
				canvas.drawLine(xc, yc, xc + x, yc - y, paint);
			}		
			    	
	     	// Dessin du disque noir (haut de l'écran)  
	     	paint.setColor(Color.BLACK);           
	        paint.setStyle(Paint.Style.FILL);
	       	canvas.drawCircle(xc,yc, radius3, paint);

	        // Dessin des cercles verts
	        paint.setColor(Color.GREEN);            
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(0);
	        canvas.drawCircle(xc, yc, radius1, paint);    

	        paint.setStyle(Paint.Style.STROKE);
	        canvas.drawCircle(xc, yc, radius2, paint);
	        canvas.drawCircle(xc, yc, radius3, paint);
	    
	    	// Dessin de la croix 
	        paint2.setColor(0xFF006600);         
	        paint2.setStyle(Paint.Style.STROKE);  
	        canvas.drawLine(xc, yc - radius3, xc, yc + radius3, paint2);
	        canvas.drawLine(xc - radius3, yc, xc + radius3, yc, paint2);
	    
	        // aiguille au centre du cercle   
	        if (statusPositionGPS == 0)  { 
	        	paint.setColor(Color.RED); 
	        }
	        else {
	        	paint.setColor(Color.GREEN);  // affichage en mode GPS
	        }
	        paint.setStyle(Paint.Style.FILL);
	        mRect = new RectF(xc - (radius1 / 2), yc - 3, xc + (radius1 / 2), yc +  3); 
	        canvas.drawRect(mRect, paint); 
	        mRect = new RectF(xc - 3, yc - (radius1 / 3), xc +  3, yc + (radius1 / 2)); 
	        canvas.drawRect(mRect, paint); 
	        mRect = new RectF(xc - (radius1 / 4), yc - 6 +(radius1 / 2), xc +  (radius1 / 4), yc + (radius1 / 2)); 
	        canvas.drawRect(mRect, paint); 
	
	        // Mode test actif : on affiche les infos
	    	labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    	if ( modeTest == true ) {
	    		labelPaint.setTextSize(30);
	    			labelPaint.setColor(Color.WHITE);
	    			labelPaint.setTextAlign(Paint.Align.LEFT);
	    				
	    			text_info="val seuil distance ="+ String.valueOf(valSeuilDistance);
	    	    	canvas.drawText(text_info, 5,150, labelPaint);
	    	    	text_info="val seuil Delta Z ="+ String.valueOf(valSeuilDeltaZ);
	    	    	canvas.drawText(text_info, 5,150+40, labelPaint);
	    	    	text_info="Opt Aff Dir Avion = faux";
	    	    	if (optionAffichageDirectionAvion == true) {
	    				text_info="Opt Aff Dir Avion = vrai";
	    			}
	    		    canvas.drawText(text_info, 5,150+80, labelPaint);
	    	    	text_info="Opt Aff Ident Avion = faux";
	    	    	if (optionAffichageIdentAvion == true) {
	    				text_info="Opt Aff Ident Avion = vrai";
	    			}
	    		    canvas.drawText(text_info, 5,150+120, labelPaint);
	    		    canvas.drawText(text_ligneLue, 5,150+160, labelPaint);
	
	    	} //fin du mode test

	    	// l'angle alpha permet d'orienter l'ecran suivant le mode gps et le mode nord
			double alpha;
			// The screen is rotated so the own track points up. With bearing 90° the angle is
			// 270°, and a target due east (dx>0, dy=0) ends up straight above the centre. When the
			// bearing is invalid it is 0, so the display is north-up.
			alpha=Math.toRadians(360.0 - bearingAvion);

	    	// Dessin des sites aéroports autour de l'avion
	    	if ( (statusPositionGPS == 1) && (optionAffichageAD == true)) {
	    		for (int j=0; j<nbreAdDetect ; j++) {
	    			double dx = dxAdDetect[j]*Math.cos(alpha) + dyAdDetect[j]*Math.sin(alpha);
	    			double dy =	dyAdDetect[j]*Math.cos(alpha) - dxAdDetect[j]*Math.sin(alpha);
	    			// Screen y grows downward, so the north offset is subtracted. echelle turns km
	    			// offsets into pixels.
	    			x = xc + (int) ( echelle * dx );
	    	        y = yc - (int) ( echelle * dy );
	
	    	        if (typeAdDetect[j].equals("M") == true) {
	    	        	// rouge ; 
	        	    	paint.setColor(Color.RED);
	        	        paint.setStyle(Paint.Style.STROKE);
	        	        paint.setStrokeWidth(2);        
	        	    	canvas.drawCircle(x,y,tailleAD, paint);
	        	
	        	        paint.setStrokeWidth(1);
	        	        canvas.drawCircle(x,y,(int) (tailleAD * 0.8) , paint);
	        	
	        	    	labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    				labelPaint.setTextSize(tailleCible * 4 / 3);
	        	        labelPaint.setColor(Color.RED);
	        	    	labelPaint.setTextAlign(Paint.Align.LEFT);
	
	        	        text_echelle=String.valueOf(labelAdDetect[j]);
	        	    	canvas.drawText(text_echelle, x + tailleAD + 4, y - tailleAD - 4, labelPaint);
	        		}
	        		else if (typeAdDetect[j].equals("R") == true) {
	            		// orange (198,155,16)
	        	    	paint.setColor(Color.rgb(198, 155, 16));
	        	        paint.setStyle(Paint.Style.STROKE);
	        	        paint.setStrokeWidth(2);        
	        	    	canvas.drawCircle(x,y,tailleAD, paint);
	        	
	        	    	labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    				labelPaint.setTextSize(tailleCible * 4 / 3);
	        	        labelPaint.setColor(Color.rgb(198, 155, 16));
	        	    	labelPaint.setTextAlign(Paint.Align.LEFT);
	
	        	        text_echelle=String.valueOf(labelAdDetect[j]);
	        	    	canvas.drawText(text_echelle, x + tailleAD + 4, y - tailleAD - 4, labelPaint);
	        		}
	        		else {
	        	    	paint.setColor(Color.YELLOW);
	        	        paint.setStyle(Paint.Style.STROKE);
	        	        paint.setStrokeWidth(2);        
	        	    	canvas.drawCircle(x,y,tailleAD, paint);
	        	
	        	    	labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    				labelPaint.setTextSize(tailleCible * 4 / 3);
	        	        labelPaint.setColor(Color.YELLOW);
	        	    	labelPaint.setTextAlign(Paint.Align.LEFT);
	
	        	        text_echelle=String.valueOf(labelAdDetect[j]);
	        	    	canvas.drawText(text_echelle, x + tailleAD + 4, y - tailleAD - 4, labelPaint);
	        	}
	    	}
	    }

	    // Dessin de l'avion détecté (balisé)
	    for (int j=0; j<nbreAvionDetect ; j++) {
	    				
			double dx = dxAvionDetect[j]*Math.cos(alpha) + dyAvionDetect[j]*Math.sin(alpha);
			double dy =	dyAvionDetect[j]*Math.cos(alpha) - dxAvionDetect[j]*Math.sin(alpha);

			x = xc+ (int) ( echelle * dx );
	        y = yc -(int) ( echelle * dy );
	        
	        // calcul du vecteur vitesse : 				
	        double beta=Math.toRadians(bearingAvionDetect[j]-bearingAvion);
	        
	        int x1 = (int) (tailleCible * 4 * Math.sin(beta));
	        int y1 = (int) (tailleCible * 4 * Math.cos(beta));
	        
	        paint.setColor(Color.YELLOW);
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(0);
	        if ( optionAffichageDirectionAvion == true )
	        	canvas.drawLine(x, y, x+x1, y-y1, paint);
	
	        // dessin du carré
	        // The collision flags are indexed by ADS-B target; a beaconed aircraft has none.
	        paint.setColor(Color.GREEN);
	        paint.setStyle(Paint.Style.FILL);
	        mRect = new RectF(x - tailleCible, y - tailleCible, x + tailleCible, y + tailleCible); 
	        canvas.drawRect(mRect, paint);
	
	    	paint.setColor(Color.WHITE);
	        paint.setStyle(Paint.Style.STROKE);        
	
	        paint.setStrokeWidth(2);        
	        mRect = new RectF(x - tailleCible, y - tailleCible, x + tailleCible, y + tailleCible); 
	        canvas.drawRect(mRect, paint);
	
	        // dessin du label        
	    	labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			labelPaint.setTextSize(tailleCible * 4 / 3);
	        labelPaint.setColor(Color.WHITE);
	    	labelPaint.setTextAlign(Paint.Align.LEFT);
	
	        text_echelle=String.valueOf(labelAvionDetect[j]);
	        if ( optionAffichageIdentAvion == true )
	        	canvas.drawText(text_echelle, x + tailleCible + 5,y - tailleCible -5, labelPaint);
	        
	        // dessin de la valeur de l'altitude de la cible
	        int value_feet = (int) (dzAvionDetect[j]*3.2809);
	        text_echelle=String.valueOf(value_feet) + " ft";
	        if (value_feet >= 0) { // si la valeur de l'altitude est positive, alors on ajoute "+"
	        	text_echelle = "+"+text_echelle;
	        }
	       	canvas.drawText(text_echelle, x + tailleCible + 5,y + tailleCible +8, labelPaint);
	    }
	
	    // dessin des avions ADSB (option affichage en continu ou non)
	    if (( statusPositionGPS == 1 ) || ( optionUseLastKnowPosition == true )) {
	    	for (int j=0;j< nbAvionADSB;j++) {
	        	// dessin du carré seulement si visibleAvionADSB est vrai
	        	if ( visibleAvionADSB[j] == true ) {

	        		double dx = dxAvionADSB[j]*Math.cos(alpha)    +  dyAvionADSB[j]*Math.sin(alpha);
	    			double dy =	dyAvionADSB[j]*Math.cos(alpha) - dxAvionADSB[j]*Math.sin(alpha);
	    			x = xc + (int) ( echelle * dx );
	    	        y = yc - (int) ( echelle * dy );
	
	    	        // calcul du vecteur vitesse : 			
	     	        double beta=Math.toRadians(bearingAvionADSB[j]-bearingAvion);	
	    	        int x1 = (int) (tailleCible * 4 * Math.sin(beta));
	    	        int y1 = (int) (tailleCible * 4 * Math.cos(beta));
	    	        
	    	        paint.setColor(Color.YELLOW);
	    	        paint.setStyle(Paint.Style.STROKE);
	    	        paint.setStrokeWidth(2);
	    	        if ( optionAffichageDirectionAvion == true )
	    	        	canvas.drawLine(x, y, x+x1, y-y1, paint);
	  
	    	        // dessin du carré
	
	    	        if ( alarmAvionId[j] == 0) {
	    	        	paint.setColor(colorAvionADSB[j]);
	    	        }
	    	        else {
	    	        	paint.setColor(Color.RED);
	    	
	    	        }
	    	        paint.setStyle(Paint.Style.FILL);
	    	        mRect = new RectF(x - tailleCible, y - tailleCible, x + tailleCible, y + tailleCible); 
	    	        canvas.drawRect(mRect, paint); 
	    	
	    	        paint.setColor(Color.WHITE);
	    	        paint.setStyle(Paint.Style.STROKE);        
	
	    	        paint.setStrokeWidth(2);        
	    	        mRect = new RectF(x - tailleCible, y - tailleCible, x + tailleCible, y + tailleCible); 
	    	        canvas.drawRect(mRect, paint); 
	    	
	    	        // dessin du label   
	    	    	labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    			labelPaint.setTextSize(tailleCible * 4 / 3);
	    	        labelPaint.setColor(Color.WHITE);
	    	    	labelPaint.setTextAlign(Paint.Align.LEFT);
	    	
	    	        text_echelle=String.valueOf(labelAvionADSB[j]);
	    	        if ( optionAffichageIdentAvion == true )
	    	        	canvas.drawText(text_echelle,x + tailleCible +5,y - tailleCible -5, labelPaint);
	    			
	    	        // dessin de la valeur de l'altitude de la cible
					int value_feet = (int) (dzAvionADSB[j]*3.2809);
					text_echelle=String.valueOf(value_feet) + " ft";
					if (value_feet >= 0) { // si la valeur de l'altitude est positive, alors on ajoute "+"
						text_echelle = "+"+text_echelle;
					}
	    	        canvas.drawText(text_echelle, x + tailleCible + 5,y + tailleCible +8, labelPaint);
	    		}
	    	} //fin de la boucle for des avions ADSB à afficher
	    } // fin du if position = 1 || position last know = 1

	    // dessin de la flêche indiquant le nord
	    x = xc;
	    // The heading box sits at 70% of the gap above the ring. The triangle below it points to
	    // the top of the outer ring.
	    y = (int) ((yc - radius3) * 0.7);
	    double dx = (xc / 4);
	    double dy = dx /2.8;
	
	    mRect = new RectF(x-(int)dx,y-(int)dy,x+(int)dx,y+(int)dy);
	
	    // remplissage du rectangle en noir
	    paint.setColor(Color.BLACK); 
		paint.setStyle(Paint.Style.FILL);    
		paint.setStrokeWidth(2);        
	    canvas.drawRect(mRect, paint);
	
	    // remplissage du contours en vert
	    paint.setColor(Color.GREEN); 
		paint.setStyle(Paint.Style.STROKE);        
	    canvas.drawRect(mRect, paint);
	
		// zone d'affichage Nord ou cap
		int xt = (int) (1.5*dy);
		labelPaint.setTextSize(xt);
		labelPaint.setTextAlign(Paint.Align.CENTER);
	    // couleur du texte affiché dans la case du cap :
		// > rouge si on affiche "North" au lieu du cap (GPS eteint ou cap non valide)
		// > blanc si on affiche le cap (vitesse superieure à 0.5)
	    if ( (bearingAvionValid == true) && (statusPositionGPS != 0) ) { // on affiche la valeur du cap si le cap est valide et le gps activé
	    	labelPaint.setColor(Color.WHITE);
			// The bearing is truncated to whole degrees.
			text_info = String.valueOf((int) bearingAvion) + "°";
	    }
	    else {
	    	labelPaint.setColor(Color.RED);
	    	text_info = "North" ;
	    }
		canvas.drawText (text_info, x, y + (int) (dy / 1.6), labelPaint);
		    
		// dessin de la flêche en forme de fleche de même couleur que la croix
		paint.setStrokeWidth(2);
		paint.setColor(0xFF006600);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
	                
	    // définition des 3 points du triangle :       
		p1 = new Point(xc, yc-radius3-1);
		p2 = new Point(xc-(int) (dx/3), y+(int) dy+3);
		p3 = new Point(xc+(int) (dx/3), y+(int) dy+3);
         
	    // Creating polygon object
	    Path path = new Path();
	    path.setFillType(Path.FillType.EVEN_ODD);
	    path.moveTo(p1.x, p1.y);
	    path.lineTo(p2.x, p2.y);
	    path.lineTo(p3.x, p3.y);
	    path.lineTo(p1.x, p1.y);
	    path.close();
	    canvas.drawPath(path, paint);
		    
	     
	    // dessin de la cage B (affichage écran B !)
	    y = (height - (yc + radius3) );
	    y = height - y*2/3;

	    // dessin du cadre
	    mRect= new RectF(0,y,width,height);
	
	    // cadre affichage 48Nm
	    if ((int)distanceMaxDetect == 48) {
	        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),  R.drawable.ecran_basb_48);
	        canvas.drawBitmap(mBitmap, null, mRect, null);
	    }
	    // remplacement par l'image 24Nm
	    if ((int)distanceMaxDetect == 24) {
	        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),  R.drawable.ecran_basb_24);
	        canvas.drawBitmap(mBitmap, null, mRect, null);
	    }
	    // remplacement par l'image 12Nm
	    if ((int)distanceMaxDetect == 12) {
	        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),  R.drawable.ecran_basb_12);
	        canvas.drawBitmap(mBitmap, null, mRect, null);
	    }
	    // remplacement par l'image 6Nm
	    if ((int)distanceMaxDetect == 6) {
	        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),  R.drawable.ecran_basb_6);
	        canvas.drawBitmap(mBitmap, null, mRect, null);
	    }
	    // remplacement par l'image 3Nm
	    if ((int)distanceMaxDetect == 3) {
	        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),  R.drawable.ecran_basb_3);
	        canvas.drawBitmap(mBitmap, null, mRect, null);
	    }
	    // remplacement par l'image 1.5Nm
	    if ((int)distanceMaxDetect == 1) {
	        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),  R.drawable.ecran_basb_1p5);
	        canvas.drawBitmap(mBitmap, null, mRect, null);
	    }
	    // remplacement par l'image 0.75Nm
	    if ((int)distanceMaxDetect == 0) {
	        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),   R.drawable.ecran_basb_0p75);
	        canvas.drawBitmap(mBitmap, null, mRect, null);
	    }
	    
	    // mode d'affichage (distance mini et maxi)
	    xtm1=(int) (2.6*(((float) width)/ 24));
	    xtm2=xtm1+ (int) (2.7*(((float) width)/ 24));
	    // The minus and plus buttons sit between 20% and 75% of the panel height. onTouch tests
	    // these same rectangles, so they must be drawn at least once before taps on them register.
	    ytm1= y+ (int) ((height-y)*0.8/4); //0.8 pour commencer pres du haut, /4 pour centrer le -
	    ytm2= y+ (int) ((height-y)*3.0/4); // 3.0)/4 pour se terminer en bas tout en laissant 1/4 pour mettre le gps au dessus sans diminuer la taille de l'icone
	    mRect = new RectF(xtm1,ytm1,xtm2,ytm2);
	    Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),  R.drawable.image_button_moinsb);
	    canvas.drawBitmap(mBitmap, null, mRect,null);
	    	
	   	xtp2 = (int) (21.4*(((float) width)/ 24));
	    xtp1 = xtp2 - (int) (2.7*(((float) width)/ 24));
	    ytp1= y+ (int) ((height-y) *0.8/4); // 0.8/4 pour commencer pres du haut, comme le -
	    ytp2= y+ (int) ((height-y)*3.0/4);	 // 3.0)/4 pour se terminer en bas tout en laissant 1/4 pour mettre le gps au dessus sans diminuer la taille de l'icone
	    mRect = new RectF(xtp1,ytp1,xtp2,ytp2);		
	    mBitmap = BitmapFactory.decodeResource(getResources(),  R.drawable.image_button_plusb);
	    canvas.drawBitmap(mBitmap, null, mRect,null);
		}
		else if (typeOfDisplay == 1) {
			xtx = 5;
			ytx = (int) (height *0.13);

	    	labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			labelPaint.setTextSize(textSize);
	    	labelPaint.setColor(Color.WHITE);
	    	labelPaint.setTextAlign(Paint.Align.LEFT);
	    	// Monospace keeps the fixed-width columns of the header and rows aligned.
	    	labelPaint.setTypeface(Typeface.MONOSPACE); // police de caractères à espacement mono (SINGLE SPACE)
	    	
	    	text_info="ICAO   FLIGHT  ALT   SPD HDG DIST DF";
	    	canvas.drawText(text_info, xtx,ytx, labelPaint);
	    	ytx = ytx + textSize;
	    	text_info="----------------------------------------";
	    	canvas.drawText(text_info, xtx,ytx, labelPaint);
	    	ytx = ytx + textSize;
	    	
    		long tempsCourant = System.currentTimeMillis();
			for (int j=0; j<nbAvionDetected ; j++) {
				distanceAvionString="";
				messageADSB = false;	//pas de message ADSB recu pour lavion par defaut
				flightNumber=String.valueOf(avionDetected[j].flight); // on stocke l'identifiant de l'avion (appelé aussi "flight") 
				
				double deltaTemps=(tempsCourant - avionDetected[j].seen)/1000.0; //deltaTemps en sec.
				// Entries last seen 30 s or more ago get no row at all. Under 15 s the row is
				// green, otherwise grey, and red if the matching ADS-B target is flagged.
				if (deltaTemps < 30) {
	    	        labelPaint.setColor(Color.GRAY);
	    	        if (deltaTemps < 15) {
	    	        	labelPaint.setColor(Color.GREEN);
	    	        }
	    	        
					// recherche de l'avion parmi les avions actifs pour récupérer l'id de l'alarme
					for (int i=0; i<nbAvionADSB ; i++) {
						// The detected aircraft and ADS-B arrays are matched by address. Without a
						// match, speed, track and distance stay blank.
						if (addrAvionADSB[i] == avionDetected[j].addr   ) {
								messageADSB = true;	// message ADSB recu
								// dessin du label en rouge si alarme
								if ( alarmAvionId[i] == 1) {
									labelPaint.setColor(Color.RED);
								}
								
								// on stocke la distance
								distanceAvion = (int) ( Math.sqrt(dxAvionADSB[i]*dxAvionADSB[i] + dyAvionADSB[i]*dyAvionADSB[i])/1.852 );
								distanceAvionString=String.valueOf(distanceAvion);
						}
					}

		            // ligne d'affichage avec les informations : adresse en mode hexa
		            text_info = new String(avionDetected[j].hexaddr);
		            text_info = text_info + " " + String.format("%7s", String.valueOf(flightNumber)); 
		            text_info = text_info + String.format("%5s", String.valueOf(avionDetected[j].altitude));
		            if (messageADSB==true) {
		            	text_info = text_info + " " + String.format("%3s", String.valueOf(avionDetected[j].speed));
		            	text_info = text_info + " " + String.format("%3s", String.valueOf(avionDetected[j].track));
		            }
		            else {
		            	// Two four-character blanks stand in for " %3s" speed and track, so later
		            	// columns stay aligned.
		            	text_info = text_info + "    ";
		            	text_info = text_info + "    ";
		            }
		    	    text_info = text_info + " " + String.format("%3s", distanceAvionString);
		    	    text_info = text_info + "  " + String.format("%2s", String.valueOf(avionDetected[j].df));

		    	    canvas.drawText(text_info, xtx,ytx, labelPaint);
		    	    ytx = ytx + textSize;
		    	    text_info="----------------------------------------";
		    	    labelPaint.setColor(Color.WHITE);
		    	    canvas.drawText(text_info, xtx,ytx, labelPaint);
		    	    ytx = ytx + textSize;
				}
			}
	    }
	    	
		// Barre Haut cage A de l'écran (affichage écran A !)
    	y = (int) (height *0.09);
    	mRect = new RectF(0,0,width,y);
    	Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ecran_hautb_xxl);
    	canvas.drawBitmap(mBitmap, null, mRect, null);
	    // dessin du warning (alarme)
    	int x1;
    	int x2;
	    x1 = (int) (y*0.1875);
	    x2 = x1 + (int) (0.4166*width);
	    int y1=(int) (y*0.1875); // *0.1875 pour centrer le bouton
	    int y2=(int) (y*0.8125); // *0.8125 pour finir
	    mRect = new RectF(x1,y1,x2,y2);

	    // affichage de l'alarme
	    if ( alarmDetect == true ) {
	    	if (statusWarning==false) {
		        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.warning_eteint);
		        statusWarning = true;	        	
	        }
	    	else {
	    		if (mMediaPlayer.isPlaying() == false) {
	    			playsound();
	    		}
		        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.warning_allume);
		        statusWarning = false;	
	        }
	    }
	    else {
	    	//alarme éteinte
	    	statusWarning = false;
	    	if (optionCollisionAlarmEnabled == true) {
		        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.warning_eteint_on);
	    	}
	    	else {
		        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.warning_eteint_off);
	    	}
	    }  
	    	canvas.drawBitmap(mBitmap, null, mRect,null);

	    // dessin du bouton Param 
	    mRect = new RectF(xtc1,ytc1,xtc2,ytc2); 
	    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_button_param);
	    canvas.drawBitmap(mBitmap, null, mRect,null);
	
		    // dessin du voyant GPS activé   /24=nombre de divisions horizontales dans l'ecran  
		    x1 = (int) (16.4*(((float) width)/ 24)); // 1 =>  1/24 de l'ecran
		    x2 = (int) (18.4*(((float) width)/ 24));
		    mRect = new RectF(x1,y1,x2,y2);
		    // Without a fix, the GPS indicator alternates between its off and on images on each
		    // redraw.
		    if ( statusPositionGPS == 0 ) { //gps eteint, position gps non chargée
		    	
		    	if ( gps_allume == true ) { 
		    		//image GPS eteint
		    		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temoins_gps_eteint);
		    	    gps_allume = false;
		    	}
		    	else {
		    		//image GPS allume	    	
		    		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temoins_gps_allume);
		    		gps_allume = true;
		    	}
		    }
	    	else {
	    		//image GPS activé (vert)
	    		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temoins_gps_vert);
	    	}
	    	canvas.drawBitmap(mBitmap, null, mRect,null);
	
	        // Dessin du voyant reseau 
	    	x1 = (int) (18.8*(((float) width)/ 24)); // 1 =>  1/24 de l'ecran
	    	x2 = (int) (20.8*(((float) width)/ 24));
	
	    	mRect = new RectF(x1,y1,x2,y2);
	        if ( reseauDisponible == 0 ) { 
	        	mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temoins_reseau_allume);
	        }	
	        else {
				//image reseau disponible (vert)
	    		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temoins_reseau_vert);
	        }
	        canvas.drawBitmap(mBitmap, null, mRect,null);
	
	        //dessin du voyant serveur
			x1 = (int) (21.3*(((float) width)/ 24)); // 1 =>  1/24 de l'ecran
			x2 = (int) (23.3*(((float) width)/ 24));
			mRect= new RectF(x1,y1,x2,y2);
		    if ( serveurDisponible == 0 ) { 
				//image serveur eteint
	    		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temoins_serveur_eteint);
		    }	
		    else {
		    	//image serveur allumé
	    		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temoins_serveur_vert);
		    }
		    canvas.drawBitmap(mBitmap, null, mRect,null);

		    // ******** affichage pop-up colision possible **********
        	alarmDetect=false;
	    	
	    	// The check needs a real GPS fix. The last-known position has speed and bearing set to
	    	// 0, which would give a meaningless projection.
	    	if ( (statusPositionGPS == 1) && (nbAvionADSB !=0) && (optionCollisionAlarmEnabled == true) ) {	
	    		// on créé un thread pour calculer si alarme ou pas (mais seulement si gps marche et qu'il y a des avions)
	    		new Thread(new Runnable() {
	    		    public void run() {
	    		    	// setAvionADSB takes the same lock, so the check reads one whole list.
	    		    	synchronized (DrawView.class) {
	    		    	double vxAvion,vyAvion,vxAvionDetect[],vyAvionDetect[];
	    		    	double xAvion,yAvion,xAvionDetect,yAvionDetect,distanceFuture;
	    		    	long dzAvion;
	    		    	vxAvionDetect     = new double[nbAvionADSB];
	    		    	vyAvionDetect     = new double[nbAvionADSB];
			        	int[] alarmeId 	  = new int[nbAvionADSB];
	
	    		    	// Location speed is already in m/s, so the own aircraft needs no knot
	    		    	// conversion, unlike the ADS-B targets below.
	    		    	vxAvion = vitesseAvion *  Math.sin(Math.toRadians(bearingAvion)) ;    		
	    		    	vyAvion = vitesseAvion *  Math.cos(Math.toRadians(bearingAvion)) ;    		
	    		    	
		    	        for (int k=0; k<nbAvionADSB ; k++ ) {
		    	        	alarmeId[k] = 0;
		    	        	// ADS-B speed is in knots; 0.51444 turns it into m/s, so 100 kt gives
		    	        	// 51.4 m/s. x is east (sin of the track) and y is north (cos of the
		    	        	// track), matching dxAvionADSB and dyAvionADSB.
		    	        	vxAvionDetect[k] = 0.51444 * vitAvionADSB[k] *  Math.sin(Math.toRadians(bearingAvionADSB[k])) ;    		
		    	            vyAvionDetect[k] = 0.51444 * vitAvionADSB[k] *  Math.cos(Math.toRadians(bearingAvionADSB[k])) ;
		    	        }
		    	        boolean alarme = false;
		    	        // Looks ahead each second from 1 to 30 s, assuming both aircraft keep
		    	        // straight and at constant speed. Positions are in metres relative to the
		    	        // own aircraft's current position, so a pair closer than valSeuilDistance
		    	        // metres at any of those seconds, with a height gap under valSeuilDeltaZ
		    	        // metres, is flagged.
		    	        for (int tps=1; tps<=30 ; tps++) {
		    	        	//tps en secondes
			    	        xAvion = vxAvion*tps;
			    	        yAvion = vyAvion*tps;
			    	        for (int k=0; k<nbAvionADSB ; k++ ) {
	    	        			// dxAvionADSB and dyAvionADSB are in km, so they are multiplied by
	    	        			// 1000 to share metres with the velocity terms.
	    	        			xAvionDetect = 1000*dxAvionADSB[k] + vxAvionDetect[k]*tps ;
	    	        			yAvionDetect = 1000*dyAvionADSB[k] + vyAvionDetect[k]*tps ;
	    	        			distanceFuture = Math.sqrt ( (xAvionDetect-xAvion)*(xAvionDetect-xAvion) + (yAvionDetect-yAvion)*(yAvionDetect-yAvion) ) ;
	    	        			dzAvion = (long) Math.abs(dzAvionADSB[k]);
	    	        			
	    	        			if ((distanceFuture < valSeuilDistance) && (dzAvion < valSeuilDeltaZ)) {
	    	        				alarmeId[k] = 1;
	    	        				alarme = true; 
	    	        			}
			    	        }
	    	        	}
	    	        	for (int k=0; k<nbAvionADSB ; k++ ) {
	    	        		// The flags and the alarm are set only after every second has been checked.
	    	        		// onDraw reads them on a later frame, so a red square or red list row
	    	        		// lags the computation by at least one redraw.
	    	        		alarmAvionId[k] = alarmeId[k];
	    	            }
	    	            alarmDetect = alarme;
	    		    	}
	    		         
	    		         
	    		    }
					}).start();
	   	    	} 	    		
	   	    	else {
	   	    		// No check runs without a fix or with the alarm off, so no target stays flagged.
	   	    		Arrays.fill(alarmAvionId, 0);
	   	    	}
	    } //fin du onDraw

	
		public boolean onTouch(View view, MotionEvent event) {
		
		int xt,yt;
		    // Acts only on finger release, and always returns true, so the view consumes every
		    // touch event.
		    if (event.getAction() == MotionEvent.ACTION_UP) {  
		    	xt = (int) event.getX();
		    	yt = (int) event.getY();
		    	// test du clic sur le -
		    	if (( xt >= xtm1 ) && (xt <= xtm2) && ( yt >= ytm1 )  && (yt <= ytm2)) {
			    	if (mAudioManager == null){
			    		mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			    	}
			    	mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD,100.0f);
	
		    		// Halving stops once the range is 1 or less, so the sequence is 48, 24, 12, 6,
		    		// 3, 1.5, 0.75. The lower limit is 0.75 because 0.75 is not above 1.
		    		if ( distanceMaxDetect > 1) {
		    			distanceMaxDetect = distanceMaxDetect/2.0;
		    			echelle = width/(distanceMaxDetect* 2.0);
		    		}
		    		this.invalidate();
		    			
		    	} // test du clic sur le +
		    	else if (( xt >= xtp1 ) && (xt <= xtp2) && ( yt >= ytp1 )  && (yt <= ytp2)) {
			    	if (mAudioManager == null){
			    		mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			    	}
			    	mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD,100.0f);
		    		// Doubling stops at 48. Starting from 24, the range stays one of the powers of
		    		// two times 0.75 that have a matching bottom-panel image.
		    		if ( distanceMaxDetect < 48) {
		    			distanceMaxDetect = distanceMaxDetect * 2.0;
		    			echelle = width/(distanceMaxDetect* 2.0);
		    		}
		    		this.invalidate();
	
		    	} //test du clic sur le P
		    	else if (( xt >= xtc1 ) && (xt <= xtc2) && ( yt >= ytc1 )  && (yt <= ytc2)) {
			    	if (mAudioManager == null){
			    		mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			    	}
			    	mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD,100.0f);
		    		Intent preferences = new Intent(context, PrefActivity.class); 
		    		context.startActivity(preferences);
		    		
		    	}
				    	
		    }
		    return true;
	    }

		public void setXY(int newX, int newY) {
	    	x = newX;
	    	y = newY;
	    }

	    public void setParam(long seuilDistance, long seuilDeltaZ, 
	    boolean option_useLastKnowPosition, boolean option_affichageAD, boolean option_projectPosition,
	    boolean option_collisionAlarmEnabled, double option_lastKnowLatitude, double option_lastKnowLongitude,
	    int option_typeOfDisplay) {
	    
	    	valSeuilDistance = seuilDistance;
	    	valSeuilDeltaZ = seuilDeltaZ;
	    	optionUseLastKnowPosition = option_useLastKnowPosition;
	    	optionAffichageAD = option_affichageAD;
	    	optionProjectPosition = option_projectPosition;
	    	optionCollisionAlarmEnabled = option_collisionAlarmEnabled;
	    	lastLatitudeKnowPosition = option_lastKnowLatitude;
	    	lastLongitudeKnowPosition = option_lastKnowLongitude;
	    	typeOfDisplay = option_typeOfDisplay;
	    	
	    	// With no fix, the saved coordinates act as the position, with bearing and speed 0.
	    	// This gives a north-up display and keeps the collision check off.
	    	if ( (statusPositionGPS == 0) && (optionUseLastKnowPosition == true) ){
	    		// On simule une position gps avec les dernieres coordonnées sauvegardees
	    		latitudeAvion = lastLatitudeKnowPosition;
	    	    longitudeAvion = lastLongitudeKnowPosition;
	    	    altitudeAvion = 0.0;
	    	    bearingAvion = 0.0;
		    	vitesseAvion = 0.0;
		    	bearingAvionValid = false;
			}
	    }
		
	    public void setDispoReseau(boolean dispoReseau) {
	    	if ( dispoReseau == true ) {
	    		text_dispoReseau = "reseau disponible";
	    		reseauDisponible = 1;
	    	}
	    	else {
	    		text_dispoReseau = "reseau non disponible";
	    		reseauDisponible = 0;
	    	}
	    }
	    
	    public void setDispoServeur(boolean dispoServeur) {
		    if ( dispoServeur == true ) { //reponse du serveur ok
		    	serveurDisponible = 1;
		    }
		    else {
		    	serveurDisponible = 0; 
		    }
	    }
	    
	    public void setAvion(String ligneLue) {
	    	// Reset first so that a null line means nothing is drawn. Arrays are sized from the
	    	// JSON array length; the numeric fields are read as strings and parsed.
	    	nbreAvionDetect = 0;
	    	try {
		    	if (ligneLue != null) {
		    		// on analyse la chaine de caractere apparus
		    		JSONArray jArray = new JSONArray(ligneLue);
	            	nbreAvionDetect = jArray.length();
		    		//on initialise les variables
	            	labelAvionDetect = new String[nbreAvionDetect];
		    		dxAvionDetect = new double[nbreAvionDetect];
		    		dyAvionDetect = new double[nbreAvionDetect];
		    		dzAvionDetect = new double[nbreAvionDetect];
		    		vitAvionDetect = new double[nbreAvionDetect];
		    		bearingAvionDetect = new double[nbreAvionDetect];
	
		    		// on remplit les variables
		    		for (int i = 0; i < nbreAvionDetect; i++) {
		    			labelAvionDetect[i] = jArray.getJSONObject(i).getString("ident");
		    			dxAvionDetect[i] = Double.valueOf(jArray.getJSONObject(i).getString("deltax")).doubleValue();
		    			dyAvionDetect[i] = Double.valueOf(jArray.getJSONObject(i).getString("deltay")).doubleValue();
		    			dzAvionDetect[i] = Double.valueOf(jArray.getJSONObject(i).getString("deltaz")).doubleValue();	    		
		    			
		    			vitAvionDetect[i]    = Double.valueOf(jArray.getJSONObject(i).getString("vitesse")).doubleValue();
		    			bearingAvionDetect[i] = Double.valueOf(jArray.getJSONObject(i).getString("bearing")).doubleValue();
		    		}
	
		    		if (nbreAvionDetect > 0) {
		    			text_ligneLue = "avions : " +labelAvionDetect[0]+" Dz = "+String.valueOf(dzAvionDetect[0]);
		    		}
		    	
		    	}
			} // fin du try
			catch (JSONException je) {
				je.printStackTrace();
			} // fin du catch
		}

	    public void setPositionGPS(boolean statusGPS,Location newPositionGPS) {
	    	text_Lat = "Latitude  : waiting for position" ;
	    	text_Lon = "Longitude : waiting for position" ;
	    	statusPositionGPS = 0;
	    	if ( statusGPS == true ) {  //position GPS activée
	    		newGpsTime =  newPositionGPS.getTime() /1000;
	    		// Location time is reduced to whole seconds. A fix carrying the same second as the
	    		// previous one leaves statusPositionGPS at 0, and the rest of the view then
	    		// behaves as if there were no position.
	    		if (oldGpsTime != newGpsTime) {
	    			statusPositionGPS = 1;
					text_Lat = "Latitude  : " +  newPositionGPS.getLatitude();
					text_Lon = "Longitude : " + newPositionGPS.getLongitude();
					latitudeAvion = newPositionGPS.getLatitude();
					longitudeAvion = newPositionGPS.getLongitude();
					altitudeAvion = newPositionGPS.getAltitude();
					bearingAvion = newPositionGPS.getBearing();
					vitesseAvion = newPositionGPS.getSpeed();
					bearingAvionValid = true;
					// Below 0.5 m/s the bearing is forced to 0 and marked invalid. The radar then
					// turns north-up and the heading box shows "North".
					if ( vitesseAvion < 0.5 ) {
						// si on est arrêté inutile de déterminer une direction (qui est l'orientation et non pas la direction)
						bearingAvion = 0.0;
						bearingAvionValid = false;
					}
					text_Time = "Tps UTC : " +  String.valueOf(newGpsTime);
	    			PositionGpsAvion = newPositionGPS;
	    			oldGpsTime=newGpsTime;
	    	
	    			// on met à jour la position des aérodromes par rapport à l'avion
					for (int i=0;i<nbreAdDetect;i++) {
						dlat =  latAdDetect[i] - latitudeAvion;
						dlon =  lonAdDetect[i] - longitudeAvion;
						dxAdDetect[i] = rayonTerrestre * Math.cos(Math.toRadians(latitudeAvion)) * Math.toRadians(dlon);
						dyAdDetect[i] = rayonTerrestre * Math.toRadians(dlat);
					}
	    		}
	    	}
	    }		
	    
	  
	    public void setAerodromes(String ligneLueAD) {
		    try {
		    	// A null line keeps the previous aerodrome list and count.
		    	if (ligneLueAD != null) {
	        		// on analyse la chaine de caractere apparus
	            	JSONArray jArray = new JSONArray(ligneLueAD);
	            	nbreAdDetect = jArray.length();
	        		//on initialise les variables
	            	labelAdDetect = new String[nbreAdDetect];
	            	dxAdDetect = new double[nbreAdDetect];
	            	dyAdDetect = new double[nbreAdDetect];
	            	latAdDetect= new double[nbreAdDetect];
	            	lonAdDetect= new double[nbreAdDetect];
	            	typeAdDetect= new String[nbreAdDetect];
	        		//on remplit les variables
	        		for (int i = 0; i < nbreAdDetect; i++) {
	        			labelAdDetect[i]= jArray.getJSONObject(i).getString("identAD");
	        			latAdDetect[i]= Double.valueOf(jArray.getJSONObject(i).getString("latAD")).doubleValue();
	        			lonAdDetect[i]= Double.valueOf(jArray.getJSONObject(i).getString("lonAD")).doubleValue();
	        			typeAdDetect[i]= jArray.getJSONObject(i).getString("typeAD");
	        		}
		    	} // fin du test ligne null
		    } //fin du try
		    catch (JSONException je) {
		    	je.printStackTrace();
		    } // fin du catch
		}
	    
	    public void setAvionADSB(int nbAvionADSBlocalised, avionADSB[] avionADSBlocalised) {
	        
	        synchronized (DrawView.class) {
	    	nbAvionADSB = nbAvionADSBlocalised;           
	        labelAvionADSB    = new String[nbAvionADSB];
	    	dxAvionADSB       = new double[nbAvionADSB];
	       	dyAvionADSB 	  = new double[nbAvionADSB];
	    	latAvionADSB 	  = new double[nbAvionADSB];
	        lonAvionADSB 	  = new double[nbAvionADSB];
	        altAvionADSB 	  = new int[nbAvionADSB];
	        dzAvionADSB 	  = new double[nbAvionADSB];
	        vitAvionADSB 	  = new double[nbAvionADSB];
	        bearingAvionADSB  = new double[nbAvionADSB];
	        timeAvionADSB     = new long[nbAvionADSB];
		    visibleAvionADSB  = new boolean[nbAvionADSB];
		    colorAvionADSB    = new int[nbAvionADSB];
		    addrAvionADSB     = new int[nbAvionADSB];

	        for(int i = 0; i < nbAvionADSB; i++) {
		            
	            labelAvionADSB[i] = String.valueOf(avionADSBlocalised[i].flight);
	            latAvionADSB[i] = avionADSBlocalised[i].lat;
	            lonAvionADSB[i] = avionADSBlocalised[i].lon;
	            vitAvionADSB[i] = avionADSBlocalised[i].speed;
	            bearingAvionADSB[i] = avionADSBlocalised[i].track;
	            altAvionADSB[i] = avionADSBlocalised[i].altitude;
	            timeAvionADSB[i] = avionADSBlocalised[i].seen;
	            addrAvionADSB[i] = avionADSBlocalised[i].addr;
	        } 
	        // Offsets and dz are computed only with a fix or the last-known-position option.
	        // Otherwise they stay 0, and onDraw skips drawing under the same condition.
	        if ((statusPositionGPS == 1) || (optionUseLastKnowPosition == true )) {  
	        	long tempsCourant=System.currentTimeMillis();  	
				for (int i=0;i<nbAvionADSB;i++) {
	            	dlat =  latAvionADSB[i] - latitudeAvion;
	                dlon =  lonAvionADSB[i] - longitudeAvion;
	                // Flat-earth approximation in km: east offset scaled by cos(latitude), north
	                // offset from the latitude difference. 0.1° of latitude gives 6371 × 0.001745
	                // ≈ 11.1 km.
	                dxAvionADSB[i] = rayonTerrestre * Math.cos(Math.toRadians(latitudeAvion)) * Math.toRadians(dlon);
	                dyAvionADSB[i] = rayonTerrestre * Math.toRadians(dlat);
	                //on calcule l'altitude relative de l'avion (conversion pieds -> metres)
	                dzAvionADSB[i] = altAvionADSB[i]/3.2808 - altitudeAvion ;
	                
	                // Age of the report in seconds. Up to 15 s the target is green, above that
	                // grey, and above 30 s it is hidden.
	                double deltaTemps=(tempsCourant - timeAvionADSB[i])/1000.0;
	                visibleAvionADSB[i] = true; // si consigne pas d'affichage, passe à faux un peu plus loin
	                colorAvionADSB[i] = Color.GREEN;
	                if (deltaTemps > 15) {
	                	colorAvionADSB[i] = Color.GRAY;
	                }
	                if (deltaTemps > 30) {
	                	visibleAvionADSB[i] = false; // si supérieur à 30 sec, alors on n'affiche plus
	                }
	                // Moves stale targets forward along their track by the age of the report. The
	                // move only applies when the report is visible, older than 2 s, and both speed
	                // and track are non-zero. A target flying exactly north (track 0) is never
	                // projected.
	                if  (	(optionProjectPosition==true) 
             			 && (visibleAvionADSB[i]==true) 
	                     && (deltaTemps > 2) 
	                     && (vitAvionADSB[i] != 0) 
	                     && (bearingAvionADSB[i] != 0) ) { 
	                	
	                	//la vitesse des avions ADSB est en noeud, on la convertit en km/s
	            		double deltaX = 0.0005144 * vitAvionADSB[i] * Math.sin(Math.toRadians(bearingAvionADSB[i])) * deltaTemps;
	    	    		double deltaY = 0.0005144 * vitAvionADSB[i] * Math.cos(Math.toRadians(bearingAvionADSB[i])) * deltaTemps;
	    	    		dxAvionADSB[i] =  dxAvionADSB[i] + deltaX;
	    	    		dyAvionADSB[i] = dyAvionADSB[i] + deltaY;	                	
	                }
	            }
	        }
	        }
		    	
		}//fin setavion ADSB
	    	    
		public void setAvionDetected(int nbAvionDetected, aircraft[] avionDetected) {
			this.nbAvionDetected = nbAvionDetected;
			// Keeps the caller's array itself. Changes the caller makes later appear on the next
			// list redraw.
			this.avionDetected = avionDetected;
		}
	    
		
		
		private void playsound() {
				// Ici, on affecte a notre MediaPlayer le son "aircraftalarm" contenu dans le resource folder
				// The player that has played the sound before is released first.
				mMediaPlayer.release();
				mMediaPlayer = MediaPlayer.create(context, R.raw.aircraftalarm);
			   
				// pour gerer la sortie son
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setLooping (false);
				mMediaPlayer.setVolume( 1.0f, 1.0f );
			    mMediaPlayer.start();		
	    }



}
