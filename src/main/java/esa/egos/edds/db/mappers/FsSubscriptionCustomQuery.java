/*
 * Single subscription select whose query values come from an FsSubscription's fields.
 */
package esa.egos.edds.db.mappers;

import esa.egos.edds.db.model.FsSubscription;

import java.util.List;

public interface FsSubscriptionCustomQuery {
    List<FsSubscription> selectFsSubscriptions (FsSubscription fsSubscription);
}
