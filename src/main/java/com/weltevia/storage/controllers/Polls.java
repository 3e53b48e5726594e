/*
 * Gives static storage access to poll questions and their options through two ORMLite DAOs from
 * one DBHelper held in a static field. Each method calls init before it touches a DAO, so the
 * helper is fetched from OpenHelperManager on first use and then reused. Options are tied to
 * questions only by their poll_id column, which getPollOptions filters on. On SQLException, list
 * queries return an empty list, single lookups return null, and writes only print the trace.
 */
package com.weltevia.storage.controllers;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.weltevia.storage.DBHelper;
import com.weltevia.storage.models.polls.PollOption;
import com.weltevia.storage.models.polls.PollQuestion;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Polls {

    private static DBHelper dbHelper=null;

    public static void init(Context context) {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(context, DBHelper.class);
        }
    }

    public static List<PollQuestion> getPollQuestions(Context context) {
        try {
            init(context);
            RuntimeExceptionDao<PollQuestion, Integer> Dao = dbHelper.getPollQuestionDao();
            // Loads every stored question with no filter or order; an empty list can also mean a
            // swallowed SQLException.
            return Dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Picks the earliest-scheduled question that is still ongoing and not expired. For example,
     * two ongoing questions with time_to_send T1 < T2 and valid_until still ahead yield the T1
     * one, while an ongoing question whose valid_until has passed is skipped.
     */
    public static PollQuestion getCurrentPollQuestion(Context context) {

        try {
            init(context);

            RuntimeExceptionDao<PollQuestion, Integer> Dao = dbHelper.getPollQuestionDao();

            QueryBuilder<PollQuestion, Integer> db = Dao.queryBuilder();

            // valid_until is compared with the device clock at call time, and ge keeps a question
            // that expires at exactly that moment; state must match the text "ongoing" exactly.
            db.where()
                    .ge("valid_until", new Date())
                    .and()
                    .eq("state", "ongoing");
            // Ascending time_to_send makes queryForFirst return the earliest match, or null when
            // no row qualifies.
            db.orderBy("time_to_send",true);

            return db.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static PollQuestion getPollQuestion(Context context, int pollId) {
        try {
            init(context);
            RuntimeExceptionDao<PollQuestion, Integer> Dao = dbHelper.getPollQuestionDao();
            // Primary-key lookup; null when no row has that id or on SQLException.
            return Dao.queryForId(pollId);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<PollOption> getPollOptions(Context context, int pollId) {
        try {
            init(context);
            RuntimeExceptionDao<PollOption, Integer> Dao = dbHelper.getPollOptionDao();

            // Options whose poll_id equals pollId, with no ordering applied; a poll without
            // options gives an empty list.
            return Dao.queryBuilder()
                    .where()
                    .eq("poll_id",pollId)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static void saveQuestion(Context context, PollQuestion data) {

        try {
            init(context);

            RuntimeExceptionDao<PollQuestion, Integer> Dao = dbHelper.getPollQuestionDao();

            // createOrUpdate inserts the question when its id is not stored yet and updates the
            // existing row otherwise.
            Dao.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public static void saveOption(Context context, PollOption data) {

        try {
            init(context);

            RuntimeExceptionDao<PollOption, Integer> Dao = dbHelper.getPollOptionDao();

            Dao.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public static void deleteQuestion(Context context, PollQuestion data) {

        try {
            init(context);

            RuntimeExceptionDao<PollQuestion, Integer> Dao = dbHelper.getPollQuestionDao();

            // Deletes only the question row matching its id; options that share its poll_id are
            // not touched here.
            Dao.delete(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public static void deleteOption(Context context, PollOption data) {

        try {
            init(context);

            RuntimeExceptionDao<PollOption, Integer> Dao = dbHelper.getPollOptionDao();

            Dao.delete(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
}
