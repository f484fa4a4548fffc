package com.bralevo.odbms;

/**
 * TransactionCallbacks allows callback methods to be invoked while transaction commit / rollback is
 * taking place on Connection object.
 */
public interface TransactionCallbacks {
    void beforeCommit(Connection connection, Connection[] collection);

    void afterCommit(Connection connection, Connection[] collection);

    void afterRollback(Connection connection, Connection[] collection);

    void beforeRollback(Connection prepareTarget, Connection[] vnode);

    void afterCommitLog(Connection prepared, Connection[] prepared1);

    void afterPhase1Commit(Connection transactionTarget, Connection[] vnode);

    void afterPhase2Commit(Connection transactionTarget, Connection[] vnode);

    void afterCommitDoneLog(Connection prepared, Connection[] prepared1);
}
