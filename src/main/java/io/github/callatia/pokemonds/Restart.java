package io.github.callatia.pokemonds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Kills the given process, relaunches GameActivity in a fresh task with the
 * requested game, then exits this process.
 */
public class Restart extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kills the old game process only for a positive pid. CLEAR_TASK then starts GameActivity
        // in a fresh task, and exit ends this process too.
        int pid = getIntent().getIntExtra("pid", -1);
        if (pid > 0) android.os.Process.killProcess(pid);

        Intent launch = new Intent(this, GameActivity.class);
        String game = getIntent().getStringExtra(GameActivity.EXTRA_GAME);
        if (game != null) launch.putExtra(GameActivity.EXTRA_GAME, game);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launch);
        finish();
        Runtime.getRuntime().exit(0);
    }
}
