package com.garvalio.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garvalio.App;
import com.garvalio.DrawableIds;
import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.license.UpgradeManager;

/**
 * The edition the app runs as: the store it was built for, the trial build, and whether the Pro
 * upgrade has been confirmed by the upgrade check.
 */
public final class Edition {

    public enum Vendor {
        GOOGLE("Google Play Store", "market://details?id="),
        AMAZON("Amazon Appstore", "amzn://apps/android?p=");

        private final String storeName;
        private final String detailsUri;

        Vendor(String storeName, String detailsUri) {
            this.storeName = storeName;
            this.detailsUri = detailsUri;
        }
    }

    public enum EditionStatus {
        /** The trial build. */
        Garvalio(false, false, DrawableIds.edition_garvalio),
        /** The bought app before the upgrade. */
        GarvalioPlus(true, false, DrawableIds.edition_plus),
        /** The bought app with the Pro upgrade. */
        GarvalioPro(true, true, DrawableIds.edition_pro);

        /** A bought edition: export and the full menus. */
        public final boolean premium;
        public final boolean pro;
        public final boolean hasMath;
        public final boolean exportEnabled;
        private final int iconRes;

        EditionStatus(boolean premium, boolean pro, int iconRes) {
            this.premium = premium;
            this.pro = pro;
            this.hasMath = pro;
            this.exportEnabled = premium;
            this.iconRes = iconRes;
        }

        public boolean isPro() {
            return pro;
        }

        public boolean isPlus() {
            return this == GarvalioPlus;
        }

        /** Remote links and connections, by which a team shares records, come with Pro. */
        public boolean hasRemoteLinks() {
            return pro;
        }

        public boolean isTeam() {
            return hasRemoteLinks();
        }

        /** A bought edition asks the store whether the upgrade was bought. */
        public boolean checksLicense() {
            return premium;
        }

        /** Only the bought app before the upgrade can buy the upgrade in the app. */
        public boolean canUpgrade() {
            return this == GarvalioPlus;
        }

        public int getUpgradeMessageRes() {
            return StringIds.upgradeMessage;
        }

        public int getUpgradedMessageRes() {
            return StringIds.upgradeCompleteMessage;
        }
    }

    private Edition() {
    }

    public static EditionStatus getStatus(Context context) {
        GarvalioApp app = (GarvalioApp) context.getApplicationContext();
        if (app.isTrial()) {
            return EditionStatus.Garvalio;
        }
        return UpgradeManager.getState() == UpgradeManager.UpgradeState.ENABLED
                ? EditionStatus.GarvalioPro : EditionStatus.GarvalioPlus;
    }

    public static Vendor getVendor() {
        return ((GarvalioApp) App.getInstance()).getStore();
    }

    public static String getStoreName() {
        return getVendor().storeName;
    }

    public static String getProName() {
        return EditionStatus.GarvalioPro.name();
    }

    public static int getIconRes(Context context) {
        return getStatus(context).iconRes;
    }

    /** Opens the store page of this app, where the bought edition is sold. */
    public static Intent getPurchaseIntent(AlertAct.CancelMode cancelMode) {
        GarvalioApp app = (GarvalioApp) App.getInstance();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(app.getStore().detailsUri + app.getAppPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
