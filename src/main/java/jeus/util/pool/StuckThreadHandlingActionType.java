package jeus.util.pool;

/** What an executor does with a worker busy with one task longer than the max active time. */
public enum StuckThreadHandlingActionType {
    /** interrupt it */
    ACTION_INTERRUPT,
    /** interrupt it, and replace it by a new worker */
    ACTION_ALL,
    /** only count it as stuck */
    ACTION_NONE,
    /** leave it to finish alone, and replace it by a new worker */
    ACTION_IGNORE_AND_REPLACE
}
