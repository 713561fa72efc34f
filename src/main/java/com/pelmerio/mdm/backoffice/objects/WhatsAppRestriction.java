/*
 * Immutable value holding three restriction states, with equals, hashCode and toString all built
 * from the three fields so instances compare and hash by content.
 */
package com.pelmerio.mdm.backoffice.objects;

import com.pelmerio.mdm.backoffice.enums.Restriction;

public final class WhatsAppRestriction {
    public final Enum wAppImagesState;
    public final Restriction wAppStatusState;
    public final Restriction wAppVideosState;

    /**
     * Parameters come as images, videos, status, unlike the field order; callers must keep videos
     * before status since both are Restriction.
     */
    public WhatsAppRestriction(Enum wAppImagesState, Restriction wAppVideosState, Restriction wAppStatusState) {
        this.wAppImagesState = wAppImagesState;
        this.wAppVideosState = wAppVideosState;
        this.wAppStatusState = wAppStatusState;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WhatsAppRestriction)) {
            return false;
        }
        WhatsAppRestriction whatsAppRestriction = (WhatsAppRestriction) obj;
        Enum imageRestriction = whatsAppRestriction.wAppImagesState;
        // The images state is a raw Enum compared with equals, which throws if this side is null;
        // the Restriction fields use == because enum constants are singletons.
        if (!this.wAppImagesState.equals(imageRestriction)) {
            return false;
        }
        if (this.wAppVideosState!= whatsAppRestriction.wAppVideosState) {
            return false;
        }
        return this.wAppStatusState == whatsAppRestriction.wAppStatusState;
    }

    @Override
    public final int hashCode() {
        // Computes (images*31 + videos)*31 + status; enum hashes are identity-based, so equal
        // instances hash alike, and any null field throws NullPointerException.
        return this.wAppStatusState.hashCode() + ((this.wAppVideosState.hashCode() + (this.wAppImagesState.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "WhatsAppRestriction(wAppImagesState=" + this.wAppImagesState + ", wAppVideosState=" + this.wAppVideosState + ", wAppStatusState=" + this.wAppStatusState + ')';
    }
}
