/*
 * Two hand-written subscription selects that draw their query values from the fields of a
 * FarcSubscription.
 */
package esa.egos.edds.db.mappers;

import esa.egos.edds.db.model.FarcSubscription;

import java.util.List;

public interface FarcSubscriptionCustomQuery {
    List<FarcSubscription> selectFarcSubscriptionsExactMatches(FarcSubscription farcSubscription);
    List<FarcSubscription> selectFarcSubscriptions(FarcSubscription farcSubscription);
}
