package com.jalvatia.ads;

/**
 * The detail of one offer-wall entry, as handed to GetAdDetailListener.
 */
public class OfferWallAdDetail {
}
