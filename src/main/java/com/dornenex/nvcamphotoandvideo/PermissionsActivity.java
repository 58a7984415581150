/*
 * Requests and results are tied together by REQUEST_CAMERA. Only a grant moves on, by starting
 * MainActivity and finishing this screen so Back does not return to it; a refusal leaves the
 * screen open for another try.
 */
package com.dornenex.nvcamphotoandvideo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Opened by MainActivity while the camera is not allowed: it says why the camera is needed and
 * asks for it, again with each press of its button. Once allowed, MainActivity opens.
 */
public class PermissionsActivity extends AppCompatActivity {
    private static final int REQUEST_CAMERA = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        findViewById(R.id.btnAllow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCamera();
            }
        });
        requestCamera();
    }

    private void requestCamera() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera was asked for, so the first result is the one that matters; an empty
        // result array, which the system gives when the request is cut short, counts as no grant.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing keeps this screen out of the back stack.
            finish();
        }
    }
}
