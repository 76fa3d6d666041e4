/*
 * Sends every image path in SharedData.imagesToPrint through one Connection as a single
 * multi-print job. startMultiPrint renders the first image into conn.fileData before starting the
 * connection. Each message 0 received while Connection.alertActive is set renders the next image
 * and restarts the server; once the list is exhausted, the job is ended. Message 2, with no
 * permission request pending, drops the connection and closes the activity, and onStop tears it
 * down too.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class MultiPrint  extends Activity {
    Connection conn = null;
    private static Bitmap tempBitmap = null;
    /**
     * Index of the image currently loaded into conn.fileData; printImage also reports it as the
     * count of finished prints.
     */
    int tempCurrentPrintIndex = 0;

    void startMultiPrint() {
        conn = null;
        Connection.multiprintON = true;
        tempCurrentPrintIndex = 0;
        conn = new Connection();
        conn.printComplete = false;
        conn.isComplete = false;
        conn.numCopies = 1;
        conn.multiplePrintMode = true;
        conn.multiplePrintTotalPrints = SharedData.imagesToPrint.size();
        conn.multiplePrintCompletedPrints = 0;
        Connection.DoneClicked = true;
        Log.v("BolleAbel", "ImageSelector Done Click");
        try {
            // This must come after conn is created, because printImage writes conn.fileData. An
            // empty list makes get(0) throw IndexOutOfBoundsException, which this catch does not
            // cover.
            printImage(SharedData.imagesToPrint.get(tempCurrentPrintIndex));
        } catch (IOException e) {
            e.printStackTrace();
        }
        conn.startConnection(this, handler);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("bolle", "Received message in ImageSelector: "+msg.what);
            // The null check makes messages arriving after onStop or a cancel do nothing. Example
            // with three images: index 0 goes out at start, completions one and two send indexes 1
            // and 2, and the third completion reaches the else branch.
            if (msg.what == 0 && conn != null) //connection complete to noti ID
            {
                if (Connection.alertActive) {
                    tempCurrentPrintIndex = tempCurrentPrintIndex + 1;

                    if (tempCurrentPrintIndex < SharedData.imagesToPrint.size()) {
                        Log.d("bolle","Printing: " + tempCurrentPrintIndex);
                        try {
                            printImage(SharedData.imagesToPrint.get(tempCurrentPrintIndex));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        conn.startServer();
                    } else {
                        // all images sent
                        conn.fileData = null;
                        conn.finishedMultiplePrint();
                    }
                }
            } else if(msg.what == 2 && !AccessoryHandler.waitingForPermission) {//canceled permissions dialogue
                conn = null;
                if (tempBitmap != null) {
                    tempBitmap.recycle();
                    tempBitmap = null;
                }
                finish();
            }
        }
    };

    void printImage(String imagePath) throws IOException {
        // The file is written into the app's files directory, the same directory openFileInput
        // reads, so the one name links rendering and reading.
        String outputFile = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + SharedData.defaultPrintName;

        int orientation = SharedData.getOrientation(imagePath);


        SharedData.preparePrint(outputFile, 0, 1800, 1200, imagePath, imagePath, imagePath,
                imagePath, orientation, orientation, orientation, orientation);

        try {
            FileInputStream fis = openFileInput(SharedData.defaultPrintName);
            conn.fileData = new byte[fis.available()];
            fis.read(conn.fileData, 0, fis.available());
            fis.close();
            // The index of the image just loaded equals the number already printed, for example 2
            // while the third image is being sent.
            conn.multiplePrintCompletedPrints = tempCurrentPrintIndex;
            fis = null;
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(SharedData.checkDebuggingMode(this)) {
            startMultiPrint();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {

        super.onStop();
        // The directory marker in shared state is reset whenever this activity leaves the screen.
        SharedData.lastDirectory = -1;

        // Destroying and clearing conn also makes any later handler message fall through without
        // action.
        if (conn != null) {
            conn.destroy();
            conn = null;
        }
    }
}
