/*
 * Builds a three-pane screen in code: a left column split into a top and a bottom frame sits
 * beside a right frame, and on first creation these are filled with the main menu, status and map
 * fragments. In landscape the panes sit side by side and the top frame has a fixed height. In
 * portrait they stack. Releases of the Menu key are timed against a press rhythm, and a matching
 * rhythm opens the settings fragment once. The top-left frame is hidden while a fragment started
 * for a CommentFragment fills the bottom-left frame, and it comes back when that fragment
 * finishes.
 */
package dk.pelvovia.tablet;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import dk.pelvovia.common.MyAddress;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.common.CommonActivity;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.location.SelectLocationOpenStreetFragment;
import dk.zalbenex.taxi.mainmenu.CommentFragment;
import dk.zalbenex.taxi.mainmenu.MainMenuFragment;
import dk.zalbenex.taxi.status.StatusFragment;

public class TabletLayout extends CommonActivity
{
    private MainMenuFragment mainMenu;
    private StatusFragment status;
    private CommonFragment map;
    /**
     * Non-null while a fragment started on behalf of a CommentFragment fills the bottom-left
     * frame; it keeps the top-left frame hidden and identifies which finishing fragment reveals it
     * again.
     */
    private CommonFragment reasonForHidingTopLeftFrame;
    /**
     * Set from the moment the press rhythm opens settings until that fragment finishes, so
     * repeating the rhythm meanwhile only shows the toast.
     */
    private CommonFragment tabletSettingsFragment;

    private LinearLayout layout;
    private LinearLayout leftLayout;

    private FrameLayout topLeftFrame;
    private FrameLayout bottomLeftFrame;
    private FrameLayout rightFrame;

    /**
     * One entry per gap between consecutive Menu presses, oldest first: true marks a gap inside a
     * group, which must be short, and false marks a gap between groups, which must be clearly
     * longer. Entry 0 is the pause before the first press; it must be long but has no upper limit.
     */
    private static final boolean[] _secretPressPattern = new boolean[] {
        false,
        true, true, true,
        false,
        true, true,
        false,
        true, true, true,
    };

    private final Runnable _secretActionRunnable = new Runnable() {
        public void run() {
            secretAction();
        }
    };

    private final Runnable _userNoninteractionRunnable = new Runnable() {
        public void run() {
            userNoninteraction();
        }
    };

    /**
     * Sliding window of press times, oldest first, one longer than the pattern so that there is
     * exactly one gap per pattern entry; all slots start at 0.
     */
    private final long[] _secretPressTimes = new long[_secretPressPattern.length + 1];

    /**
     * Each tracked fragment field goes through saved.val with the fragment manager and takes its
     * result, so a field left out here would not carry over recreation; onCreate reads
     * reasonForHidingTopLeftFrame right after super.onCreate, so it must be set by then.
     */
    @Override
    public void onSaveOrRestoreInstanceState(MyBundle saved, FragmentManager manager) {
        mainMenu = saved.val(mainMenu, manager);
        status = saved.val(status, manager);
        map = saved.val(map, manager);
        reasonForHidingTopLeftFrame = saved.val(reasonForHidingTopLeftFrame, manager);
        tabletSettingsFragment = saved.val(tabletSettingsFragment, manager);
    }

    @TargetApi(13)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status height in dp is the screen height minus 150, capped at 425: 800 gives 650, capped
        // to 425; 500 gives 350; below API 13 the fixed 160 gives 10; an undefined height becomes
        // Integer.MAX_VALUE, which cannot overflow when 150 is subtracted and is then capped.
        int screenHeight = Build.VERSION.SDK_INT >= 13 ? getResources().getConfiguration().screenHeightDp : 160;
        if (screenHeight == Configuration.SCREEN_HEIGHT_DP_UNDEFINED)
            screenHeight = Integer.MAX_VALUE;
        screenHeight -= 150;
        final int statusHeightPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.min(425, screenHeight), getResources().getDisplayMetrics()));
        // Landscape defaults: the left column and the right frame share the width 2:3; in the left
        // column the top frame gets the fixed status height and the bottom frame takes the rest
        // through weight 1.
        LinearLayout.LayoutParams splitLeft = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
        LinearLayout.LayoutParams splitRight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3f);
        LinearLayout.LayoutParams splitTopLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusHeightPx, 0f);
        LinearLayout.LayoutParams splitBottomLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        int parentOrientation = LinearLayout.HORIZONTAL;
        int leftOrientation = LinearLayout.VERTICAL;
        // Portrait replaces all four: the halves stack with equal heights, the left half places
        // its frames side by side with equal widths, and statusHeightPx goes unused.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            splitLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            splitRight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            splitTopLeft = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            splitBottomLeft = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            parentOrientation = LinearLayout.VERTICAL;
            leftOrientation = LinearLayout.HORIZONTAL;
        }

        layout = new LinearLayout(this);
        layout.setOrientation(parentOrientation);
        // Fixed ids let the transactions below name these containers and let restored fragments be
        // put back into the same containers after recreation.
        layout.setId(1);
        layout.setKeepScreenOn(true);

        leftLayout = new LinearLayout(this);
        leftLayout.setOrientation(leftOrientation);
        leftLayout.setId(2);

        topLeftFrame = new FrameLayout(this);
        topLeftFrame.setId(3);
        if (reasonForHidingTopLeftFrame != null)
            topLeftFrame.setVisibility(View.GONE);
        leftLayout.addView(topLeftFrame, splitTopLeft);

        bottomLeftFrame = new FrameLayout(this);
        bottomLeftFrame.setId(4);
        leftLayout.addView(bottomLeftFrame, splitBottomLeft);

        layout.addView(leftLayout, splitLeft);

        rightFrame = new FrameLayout(this);
        rightFrame.setId(5);
        layout.addView(rightFrame, splitRight);

        setContentView(layout);

        // A fixed address id of 0 means none is configured, and the map then starts from an empty
        // MyAddress.
        mDbHelper.open();
        long fixedAddressId = mDbHelper.getConfigFixedAddressId();
        MyAddress startAddress = new MyAddress();
        if (fixedAddressId != 0) {
            // XXX: Verify that calling fetchOrderAddress in this location is kosher.
            startAddress = mDbHelper.fetchOrderAddress(fixedAddressId).getAddress();
        }
        mDbHelper.close();

        // Only on first creation; after recreation the fragment manager re-adds the saved
        // fragments, and adding them again here would stack duplicates in each frame.
        if (savedInstanceState == null) {
            mainMenu = new MainMenuFragment();
            status = new StatusFragment();
            map = SelectLocationOpenStreetFragment.newInstance(false, "", startAddress, "", true, null);
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(topLeftFrame.getId(), mainMenu);
            t.add(bottomLeftFrame.getId(), status);
            t.add(rightFrame.getId(), map);
            t.commit();
        }
    }

    @Override
    public void finish()
    {
        Log.d("DEBUG", "-- debug -- :: finish() --> TabletLayout");
        // Brings the home screen forward, finishes, then ends the whole process so nothing of the
        // app keeps running.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
        super.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onUserInteraction() {
        // Each interaction replaces the pending idle callback with one 10000 ms ahead, so
        // userNoninteraction runs only after 10 s without interaction; uptime is used because
        // postAtTime measures in uptimeMillis.
        final long now  = SystemClock.uptimeMillis();
        _handler.removeCallbacks(_userNoninteractionRunnable);
        _handler.postAtTime(_userNoninteractionRunnable, now + 10000);

        super.onUserInteraction();
    }

    private void userNoninteraction() {
        Log.i("DEBUG", "No interaction for X seconds.");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Only a normal short release of the Menu key counts as a press, and consuming it skips
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && !event.isCanceled() && !event.isLongPress()) {
            handleMenuButton(event.getEventTime());
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void handleMenuButton(long eventTime) {
        System.arraycopy(_secretPressTimes, 1, _secretPressTimes, 0, _secretPressTimes.length - 1);
        _secretPressTimes[_secretPressTimes.length - 1] = eventTime;

        long maxOnTimeFraction  = 0L;
        long minOffTimeFraction = Long.MAX_VALUE;
        long maxOffTimeFraction = 0L;
        for (int i = 0; i < _secretPressPattern.length; ++i) {
            final long delta = _secretPressTimes[i + 1] - _secretPressTimes[i];
            if (_secretPressPattern[i]) {
                maxOnTimeFraction  = Math.max(maxOnTimeFraction, delta);
            }
            else {
                minOffTimeFraction = Math.min(minOffTimeFraction, delta);
                if (i != 0)
                    maxOffTimeFraction = Math.max(maxOffTimeFraction, delta);
            }
        }
        Log.d("DEBUG", "Sequence: 0 ≤ " + maxOnTimeFraction + " < " + minOffTimeFraction + " ≤ " + maxOffTimeFraction + " ≤ 10000");

        final long maxAllowedDelta = 10000L;
        final long scaledMaxOnTime = maxOnTimeFraction * 6;
        // A match needs every between-group gap to exceed 1.2 times the longest in-group gap (6 ×
        // on < 5 × off in integer math) and no inner between-group gap above 10 s. Example: a
        // longest in-group gap of 200 gives 1200, so each between-group gap must exceed 240 ms.
        if (scaledMaxOnTime < minOffTimeFraction * 5 && maxOffTimeFraction <= maxAllowedDelta) {
            // Zeroing the newest time makes the next press produce a huge in-group gap, which
            // lands in the else branch and cancels the pending action, so the same presses cannot
            // match twice.
            _secretPressTimes[_secretPressTimes.length - 1] = 0;
            // The wait is ceil(1.2 × longest in-group gap) + 1 ms: (1200 + 4) / 5 + 1 = 241 ms in
            // the example; any press before then cancels it.
            _handler.postAtTime(_secretActionRunnable, eventTime + (scaledMaxOnTime + 4) / 5 + 1);
        } else
            _handler.removeCallbacks(_secretActionRunnable);
    }

    private void secretAction() {
        MyApplication.INSTANCE.longToast("Secret code entered.");

        if (tabletSettingsFragment != null)
            return;

        // The field stays set until finishFragment sees this exact instance finish.
        tabletSettingsFragment = TabletSettingsFragment.newInstance();
        startFragmentForResult(map, tabletSettingsFragment, -1);
    }

    @Override
    public void startFragmentForResult(View frame, CommonFragment fragment, CommonFragment reason, int requestCode) {
        // Only a fragment placed into the bottom-left frame for a CommentFragment hides the
        // top-left frame, letting the bottom frame take the whole left column.
        if (frame == bottomLeftFrame && reason instanceof CommentFragment) {
            reasonForHidingTopLeftFrame = reason;
            topLeftFrame.setVisibility(View.GONE);
        }
        super.startFragmentForResult(frame, fragment, reason, requestCode);
    }

    @Override
    public void finishFragment(CommonFragment fragment) {
        // Reference comparisons: only the exact reason fragment restores the top-left frame, and
        // only the exact settings instance clears the guard so the rhythm can open settings again.
        if (fragment == reasonForHidingTopLeftFrame) {
            reasonForHidingTopLeftFrame = null;
            topLeftFrame.setVisibility(View.VISIBLE);
        }
        else if (fragment == tabletSettingsFragment)
            tabletSettingsFragment = null;

        super.finishFragment(fragment);
    }
}
