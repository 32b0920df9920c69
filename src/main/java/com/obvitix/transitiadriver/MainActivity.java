package com.obvitix.transitiadriver;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.obvitix.transitiadriver.database.LineInfoItemDataSource;
import com.obvitix.transitiadriver.network.NetworkConstant;
import com.obvitix.transitiadriver.network.NetworkUtils;
import com.obvitix.transitiadriver.object.LineInfo;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.List;

import bolts.Task;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;

/**
 * Hosts the screens in one container, under the toolbar, with the floating button. A fresh start
 * shows the access screen.
 */
public class MainActivity extends AppCompatActivity implements AccessFragment.OnFragmentInteractionListener,
        BusDetailAccessFragment.OnFragmentInteractionListener, BusDetailSecondAccessFragment.OnFragmentInteractionListener,
        LocationFragment.OnFragmentInteractionListener, Location2Fragment.OnFragmentInteractionListener {

    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private FloatingActionButton floatingActionButton;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        floatingActionButton = findViewById(R.id.floating_button);

        loadLineInfo();

        if (savedInstanceState == null) {
            showFragment(0, false);
        }
    }

    /**
     * Stores the lines of the lines API in the lines table; a failed call leaves the table as it
     * was.
     */
    private void loadLineInfo() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkConstant.API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        retrofit.create(NetworkUtils.LineInfoService.class).loadLineInfo().enqueue(new Callback<List<LineInfo>>() {
            @Override
            public void onResponse(Call<List<LineInfo>> call, Response<List<LineInfo>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    LineInfoItemDataSource dataSource = new LineInfoItemDataSource(MainActivity.this);
                    dataSource.open();
                    dataSource.createLineInfo(response.body());
                    dataSource.close();
                }
            }

            @Override
            public void onFailure(Call<List<LineInfo>> call, Throwable t) {
                Timber.e(t, "Loading the lines failed");
            }
        });
    }

    /**
     * 0 access; 1 and 4 licence plate; 5 bus line; 6 tracking; 2 tracking with the v1 service.
     */
    @Override
    public void showFragment(int fragmentIndex, boolean addToBackStack) {
        Fragment fragment;
        switch (fragmentIndex) {
            case 0:
                fragment = AccessFragment.newInstance("", "");
                break;
            case 1:
            case 4:
                fragment = BusDetailAccessFragment.newInstance("", "");
                break;
            case 5:
                fragment = BusDetailSecondAccessFragment.newInstance("", "");
                break;
            case 6:
                fragment = Location2Fragment.newInstance("", "");
                break;
            case 2:
                fragment = LocationFragment.newInstance("", "");
                break;
            default:
                return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    @Override
    public FloatingActionButton getFloatingActionButton() {
        return floatingActionButton;
    }

    @Override
    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void showProgressDialog(String title, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * True when the user is on the backend: it has an id, or saving it now (which signs the
     * automatic user up) works.
     */
    @Override
    public boolean checkUserExistance(ParseUser user) {
        if (user == null) {
            return false;
        }
        if (user.getObjectId() != null) {
            return true;
        }
        try {
            user.save();
            return true;
        } catch (ParseException e) {
            Timber.e(e, "The user could not be saved");
            return false;
        }
    }

    @Override
    public void checkUserExistanceInBackground(final ParseUser user) {
        Task.callInBackground(() -> checkUserExistance(user));
    }
}
