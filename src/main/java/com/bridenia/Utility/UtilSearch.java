/*
 * Builds an in-memory inverted index over Media records and ranks them against free-text queries.
 * loadMediaData reads every MediaRO from Realm and passes each media's title, speaker, category,
 * occasion, tags, location and summary to addPhrase with a weight per field. addPhrase normalizes
 * and splits each phrase and stores a Node per token, plus one for the whole phrase, in dict.
 * search scores every key that equals, starts with or contains a query word and adds up the scores
 * per object. searchInMedia wraps the top results in an Album, and getKeyStartWith suggests keys
 * by prefix. Until loading has run, dict is empty and searches find nothing.
 */
package com.bridenia.Utility;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.RealmDTO.MediaRO;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * loadMediaData and searchInMedia cast between T and Media, so an instance works only when T is
 * Media.
 */
public class UtilSearch<T extends Comparable<T>> {
    private static final String TAG = "UtilSearch";
    /**
     * Maps a normalized token, or a whole phrase with ZWNJ turned into spaces, to every occurrence
     * of it. One object can appear several times under the same key, once per field or repeat.
     */
    private Map<String, List<Node<T>>> dict;
    /**
     * Every object indexed at least once. Its size is the corpus size N used in search's factor1.
     */
    private Set<T> distinctObjects;
    private String splitterRegex;
    private HashSet<String> stopWords;

    public UtilSearch() {
        dict = new HashMap<>();
        // Default separators are comma, underscore, whitespace, hyphen, parentheses and '#'. Dots
        // and slashes stay inside tokens.
        splitterRegex = "[,_\\s\\-\\(\\)#]";
        distinctObjects = new HashSet<>();
        stopWords = new HashSet<>(Arrays.asList(UtilPersianNormalize.StopWords));
    }

    public UtilSearch(String splitterRegex) {
        dict = new HashMap<>();
        this.splitterRegex = splitterRegex;
        distinctObjects = new HashSet<>();
        stopWords = new HashSet<>(Arrays.asList(UtilPersianNormalize.StopWords));
    }


    /**
     * Lowercases, applies normalizePersianChar, splits on splitterRegex and drops blank pieces, so
     * "Foo-Bar baz" gives [foo, bar, baz]. Stop words are dropped only when removeStopWord is
     * true, and they are compared with the normalized token. Null or empty input gives an empty
     * list.
     */
    private List<String> normalizeAndTokenizePhrase(String phrase, boolean removeStopWord) {
        List<String> res = new ArrayList<>();
        if (phrase != null && phrase.length() > 0) {
            phrase = phrase.toLowerCase();
            phrase = UtilPersianNormalize.normalizePersianChar(phrase);

            String[] phraseWords = phrase.split(splitterRegex);
            for (String w : phraseWords) {
                if (w != null && w.trim().length() > 0 && (!removeStopWord || !stopWords.contains(w)))
                    res.add(w);
            }
        }
        return res;
    }


    /**
     * Runs loadMediaData on AsyncTask's serial executor. Nothing signals completion, so a search
     * started before loading ends sees a partial index.
     */
    public void loadMediaDataAsync() {
        AsyncTask.execute(this::loadMediaData);
    }

    private void loadMediaData() {
        // try-with-resources closes the Realm instance opened on this background thread; all
        // MediaRO reads happen inside it.
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<MediaRO> roMedia = realm.where(MediaRO.class).findAll();
            if (roMedia != null) {
                for (MediaRO mediaRO : roMedia) {
                    if (mediaRO != null) {
                        Media mediaObject = mediaRO.getMediaObject();
                        if (mediaObject != null) {
                            // Field weights passed as score: title 5, speaker 2, tags 1.5, main
                            // category 1, subject 0.75, occasion 0.5, location 0.25, summary 0.2.
                            addPhrase((T) mediaObject, mediaObject.getTitle(), 5d);

                            if (mediaObject.getSpeaker() != null) {
                                if (mediaObject.getSpeaker().getSpeakerName() != null)
                                    addPhrase((T) mediaObject, mediaObject.getSpeaker().getSpeakerName(), 2d);
                            }

                            if (mediaObject.getCategory() != null && mediaObject.getCategory().getMainCatLabel() != null) {
                                addPhrase((T) mediaObject, mediaObject.getCategory().getMainCatLabel(), 1d);

                                // The subject is indexed only inside the main-label branch, so a
                                // category without a main label adds nothing. A subject equal to
                                // the main label is skipped so it is not counted twice.
                                if (mediaObject.getCategory() != null)
                                    if (mediaObject.getCategory().getSubject() != null && !mediaObject.getCategory().getSubject().equals(mediaObject.getCategory().getMainCatLabel()))
                                        addPhrase((T) mediaObject, mediaObject.getCategory().getSubject(), 0.75d);
                            }

                            if (mediaObject.getOccasion() != null)
                                if (mediaObject.getOccasion().getTitle() != null)
                                    addPhrase((T) mediaObject, mediaObject.getOccasion().getTitle(), 0.5d);

                            if (mediaObject.getTags() != null)
                                for (String tag : mediaObject.getTags())
                                    addPhrase((T) mediaObject, tag, 1.5d);

                            if (mediaObject.getLocation() != null && mediaObject.getLocation().length() > 0)
                                addPhrase((T) mediaObject, mediaObject.getLocation(), 0.25d);

                            if (mediaObject.getSummary() != null && mediaObject.getSummary().length() > 0)
                                addPhrase((T) mediaObject, mediaObject.getSummary(), 0.2d);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "loadMediaData: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Ignores null objects and blank phrases. For n tokens, token i gets a Node with index i,
     * totalIndex n and the previous token, which search uses for position and adjacency bonuses.
     * For example, "Grand Hall" at weight 5 stores grand(0, 2, null) and hall(1, 2, grand).
     */
    private synchronized void addPhrase(T obj, String phrase, double score) {
        if (obj != null && phrase != null && phrase.trim().length() > 0) {
            List<String> tokens = normalizeAndTokenizePhrase(phrase, true);

            for (int i = 0; i < tokens.size(); i++) {
                String word = tokens.get(i);
                Node node = new Node(obj, score, i, tokens.size(), (i == 0) ? null : tokens.get(i - 1));

                if (!dict.containsKey(word))
                    dict.put(word, new ArrayList<>());

                dict.get(word).add(node);
                if (i == 0) {
                    // whole phrase, added once, with zero-width non-joiners turned into spaces
                    String commonTerm = phrase.replace("\u200c", " ");
                    // The whole-phrase node gets 90% of the field weight and acts as a one-word
                    // phrase: index 0, total 1, no previous word. Its key keeps the phrase's
                    // original case and characters.
                    Node commonTermNode = new Node(obj, score * 0.9, 0, 1, null);

                    if (!dict.containsKey(commonTerm))
                        dict.put(commonTerm, new ArrayList<>());

                    dict.get(commonTerm).add(commonTermNode);
                }

            }
            this.distinctObjects.add(obj);
        }

    }

    /**
     * Returns at most maxNum objects. Stop words are kept in the query. For multi-word queries the
     * words joined without a separator are added as an extra word, so "new york" also searches
     * "newyork".
     */
    private synchronized Set<T> search(String phrase, int maxNum) {
        if (phrase == null || phrase.trim().length() == 0) {
            return new HashSet<>();
        }

        List<String> words = normalizeAndTokenizePhrase(phrase.toLowerCase(), false);

        if (words.size() > 1) {
            StringBuilder combinationWord = new StringBuilder();
            for (String word : words) {
                combinationWord.append(word);
            }
            words.add(combinationWord.toString());
        }

        Map<T, Double> results = new HashMap<>();

        for (int wIdx = 0; wIdx < words.size(); wIdx++) {
            String w = words.get(wIdx);
            if (w.length() == 0) continue;
            List<Node<T>> localResult = new ArrayList<>();

            if (dict.containsKey(w)) {
                // Exact matches get a length bonus of ln(len+1), capped at 2. A 3-letter word gets
                // ln 4 ≈ 1.39; words of 7 or more letters get 2.
                double factor = Math.min(2, Math.log(w.length() + 1.0));
                for (Node<T> node : dict.get(w))
                    localResult.add(new Node<>(node.obj, factor * node.score, node.index, node.totalIndex, node.prevWord));
            }

            // Every key is scanned, so each search is linear in the index size. A key starting
            // with w, including w itself, scales by the covered fraction: "cat" in "catalog" gives
            // 3/7. So an exact key counts twice, once above with the bonus and once here at ratio
            // 1. A longer key containing w elsewhere gets half the ratio: "cat" in "bobcat" gives
            // 3/12.
            for (String key : dict.keySet()) {
                if (key.startsWith(w))
                    for (Node<T> node : dict.get(key)) {
                        localResult.add(new Node<>(node.obj, node.score * ((double) w.length() / key.length()), node.index, node.totalIndex, node.prevWord));
                    }
                else if (key.length() > w.length() && key.contains(w)) {
                    for (Node<T> node : dict.get(key)) {
                        localResult.add(new Node<>(node.obj, node.score * (w.length() / (key.length() * 2.0)), node.index, node.totalIndex, node.prevWord));
                    }
                }
            }


            if (localResult.size() > 0) {

                // factor0 weights the word by its share of the raw query length. factor1 is
                // ln((N+1)/(m+1)), where m is the number of objects this word matched: N 99 and m
                // 9 give ln 10 ≈ 2.30, and a word that matches every object gives 0.
                double factor0 = w.length() / (double) phrase.length();
                Set<T> matchedObjects = new HashSet<>();
                for (Node<T> node : localResult) {
                    matchedObjects.add(node.obj);
                }
                double factor1 = Math.log((distinctObjects.size() + 1) / (double) (matchedObjects.size() + 1));

                for (Node<T> node : localResult) {
                    // Earlier query words count more: with 3 words factor2 is 1, 2/3 and 1/3,
                    // which the score maps to multipliers from 1 down to about 0.67.
                    double factor2 = (words.size() - wIdx) / (double) words.size();

                    String previousW = (wIdx > 0) ? words.get(wIdx - 1) : null;
                    // Adjacency bonus: when the node's previous token equals the previous query
                    // word the multiplier is 11. When both are first words it is 1.25, and
                    // otherwise it is 1.
                    double factor3 = (previousW != null && node.prevWord != null && node.prevWord.equals(previousW)) ? 10 :
                            (previousW == null && node.prevWord == null) ? 0.25 : 0;

                    // The position gap factor4/factor5 gives a multiplier between just above 0.66
                    // and about 0.99. The length gap factor6/factor7 gives one between just above
                    // 0.75 and 1. Equal position and length give the maximum.
                    double factor4 = Math.abs(wIdx - node.index);
                    double factor5 = Math.max(words.size(), node.totalIndex);
                    double factor6 = Math.abs(words.size() - node.totalIndex);
                    double factor7 = Math.max(words.size(), node.totalIndex);

                    // Every word and every matching node add to the object's running total, so
                    // objects matched by several fields or words rank higher.
                    double score = node.score * factor1 * factor0 * (factor3 + 1) * ((factor2 / 2D + 0.5)) * ((1 - (factor4 / factor5)) / 3D + 0.66) * ((1 - (factor6 / factor7)) / 4D + 0.75) +
                            ((results.containsKey(node.obj)) ? results.get(node.obj) : 0);
                    results.put(node.obj, score);
                }

            }
        }

        // Orders the totals through Util.sortMapByValue with maxNum as the limit and returns the
        // objects only.
        return Util.sortMapByValue(results, false, maxNum).keySet();
    }

    /**
     * Never returns null. The Album with id 10000000 and a title built around the query is
     * returned even when the search throws or finds nothing. Each result is cast to Media.
     */
    public Album searchInMedia(String phrase, int maxNum) {
        Album album = new Album(10000000, "\u0646\u062a\u0627\u06cc\u062c \u062c\u0633\u062a\u062c\u0648\u06cc \u0639\u0628\u0627\u0631\u062a '" + phrase + "'", null);

        try {
            Set<T> res = search(phrase, maxNum);
            if (res != null) {
                for (T node : res) {
                    album.addMedia((Media) node);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "searchInMedia: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return album;
    }

    /**
     * Suggests keys that begin with the normalized query, ranked by the sum of their node scores.
     * For example, "hall" indexed from a title (5) and a tag (1.5) scores 6.5. Pattern.quote makes
     * regex characters in the query match literally. Null or empty input gives an empty list.
     */
    public synchronized List<String> getKeyStartWith(String phrase, int maxNum) {
        Map<String, Double> results = new HashMap<>();
        if (phrase != null && phrase.length() > 0) {
            try {
                phrase = phrase.toLowerCase();
                phrase = UtilPersianNormalize.normalizePersianChar(phrase);
                for (String key : dict.keySet()) {
                    if (key.matches(Pattern.quote(phrase) + ".*")) {
                        double score = 0d;
                        if (dict.get(key) != null)
                            for (Node node : dict.get(key)) {
                                score += node.score;
                            }
                        results.put(key, score);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getKeyStartWith: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        Map<String, Double> sorted = Util.sortMapByValue(results, false, maxNum);
        return new ArrayList<>(sorted.keySet());
    }

    /**
     * One occurrence of a key. It holds the indexed object, the field weight (rescaled by search),
     * the token's position and the token count of its phrase, and the preceding token, or null for
     * the first token.
     */
    class Node<T> {
        public T obj;
        double score;
        int index;
        int totalIndex;
        String prevWord;

        Node(T obj, double score, int index, int totalIndex, String prevWord) {
            this.obj = obj;
            this.score = score;
            this.index = index;
            this.totalIndex = totalIndex;
            this.prevWord = prevWord;
        }
    }


}
