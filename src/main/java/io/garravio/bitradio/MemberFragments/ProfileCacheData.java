package io.garravio.bitradio.MemberFragments;

import io.garravio.bitradio.ProfileDataModel;

import java.util.ArrayList;

/**
 * Process-wide holder for the profile rows and masternode rows, kept across fragment views until
 * deleteCacheData runs.
 */
public class ProfileCacheData {

    private static final ProfileCacheData ourInstance = new ProfileCacheData();

    public static ProfileCacheData getInstance() {
        return ourInstance;
    }

    ArrayList<ProfileDataModel> profileDataModels = new ArrayList<>();
    ArrayList<ProfileDataModel> masternodeDataModels = new ArrayList<>();

    private ProfileCacheData() {
    }

    /**
     * Clears the lists in place, so the fragments that hold them show no rows of the old login.
     */
    void deleteCacheData(){
        profileDataModels.clear();
        masternodeDataModels.clear();
    }
}
