/*
 * Runs the search screen, which shows one of three views in the same container: the hot-word list,
 * a quick-result fragment or the full-result fragment. Edits to the text choose between hot words
 * and quick results. The search key, the go button or a hot-word tap switch to the full results.
 * The summary model and the result fragment read the query back through getKeyWord, and the model
 * hands its quick results to onSummaryResultLoaded.
 */
package cn.dradaria.music;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.adapter.fusion.IGetSearchKeyWordListener;
import cn.dradaria.music.base.BaseFragmentActivity;
import cn.dradaria.music.model.SearchSummaryResultModel;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaSearchManager;
import cn.dradaria.music.sdk.api.Task;
import cn.dradaria.music.sdk.data.HotWordEntry;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.util.BeanLog;

import java.util.List;

/**
 * Search: hot words while the box is empty, quick results while typing, the full results after
 * the search key.
 */
public class SearchActivity extends BaseFragmentActivity implements IGetSearchKeyWordListener,
        SearchSummaryResultModel.ISummaryResultLoaded {
    private static final String TAG = "SearchActivity";
    /**
     * The number of quick results asked of the summary model.
     */
    private static final int SUMMARY_NUM = 3;

    private EditText mSearchText;
    private ImageView mClearButton;
    private View mHotWordView;
    private ArrayAdapter<String> mHotWordAdapter;
    private QuickSearchFragment mQuickSearchFragment;
    private SearchResultFragment mSearchResultFragment;
    private SearchSummaryResultModel mSummaryModel;
    /**
     * Kept so that onDestroy can cancel the hot-word request. It stays null when loadHotWords
     * failed before the request started.
     */
    private Task mHotWordTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity_layout);

        mSearchText = (EditText) findViewById(R.id.nubia_search_src_text);
        mClearButton = (ImageView) findViewById(R.id.nubia_search_close_btn);
        ImageView goButton = (ImageView) findViewById(R.id.nubia_search_go_btn);

        ViewGroup root = (ViewGroup) findViewById(R.id.search_root_layout);
        // Inflated without attaching, then added to the same root the fragments go into. It stays
        // in the tree, and only its visibility changes afterwards.
        mHotWordView = LayoutInflater.from(this).inflate(R.layout.hotword_fragment_layout, root, false);
        root.addView(mHotWordView);
        ListView hotWordList = (ListView) mHotWordView.findViewById(android.R.id.list);
        mHotWordAdapter = new ArrayAdapter<String>(this, R.layout.hotword_list_item_layout, R.id.hot_search_text);
        hotWordList.setAdapter(mHotWordAdapter);
        hotWordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String word = mHotWordAdapter.getItem(position);
                // Setting the text fires afterTextChanged first, which briefly shows the quick
                // fragment and starts a summary search. showResult then cancels that search and
                // switches to the full results.
                mSearchText.setText(word);
                // Puts the cursor after the inserted word.
                mSearchText.setSelection(word.length());
                showResult();
            }
        });

        mQuickSearchFragment = new QuickSearchFragment();
        mSearchResultFragment = new SearchResultFragment();
        mSearchResultFragment.setGetKeyWordListener(this);
        mSummaryModel = new SearchSummaryResultModel(this, this);
        mSummaryModel.setSummaryNum(SUMMARY_NUM);
        mSummaryModel.setGetKeyWordListener(this);

        mSearchText.addTextChangedListener(mTextWatcher);
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the keyboard's search action or an Enter key event. Returning
                // true consumes it, so the editor does nothing more with it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    showResult();
                    return true;
                }
                return false;
            }
        });
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the text watcher, which cancels the quick search and
                // brings back the hot words.
                mSearchText.setText("");
            }
        });
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResult();
            }
        });

        // The hot-word view is shown at once, and its list fills in when the request answers.
        showHotWords();
        loadHotWords();
    }

    @Override
    protected void onDestroy() {
        // Both running requests are cancelled before the activity is torn down.
        mSummaryModel.cancel();
        if (mHotWordTask != null) {
            mHotWordTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Created with the activity and attached in onCreate. Only afterTextChanged has work to do.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The trimmed text is tested, so a box holding only spaces counts as empty and shows
            // the hot words.
            if (TextUtils.isEmpty(getKeyWord())) {
                mSummaryModel.cancel();
                showHotWords();
            } else {
                showFragment(mQuickSearchFragment);
                // Each non-empty edit starts a new summary search. Its results come back through
                // onSummaryResultLoaded.
                mSummaryModel.startSearch();
            }
        }
    };

    @Override
    public String getKeyWord() {
        // Trimmed, so "  love  " gives "love". The model and the result fragment both receive this
        // form.
        return mSearchText.getText().toString().trim();
    }

    /**
     * Quick results of the word typed so far.
     */
    @Override
    public void onSummaryResultLoaded(List<MediaModel> mediaModels) {
        // Null results and results arriving while the screen is finishing are dropped. setData
        // stores the list, and updateData redraws the fragment.
        if (mediaModels != null && !isFinishing()) {
            mQuickSearchFragment.setData(mediaModels);
            mQuickSearchFragment.updateData();
        }
    }

    private void showHotWords() {
        // The clear button is visible only while one of the fragments is shown.
        mClearButton.setVisibility(View.GONE);
        removeFragment(mQuickSearchFragment);
        removeFragment(mSearchResultFragment);
        mHotWordView.setVisibility(View.VISIBLE);
    }

    private void showResult() {
        // An empty or all-space keyword does nothing, so no empty search is started.
        if (TextUtils.isEmpty(getKeyWord())) {
            return;
        }
        InputMethodManager ime = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so the full results are not covered.
        ime.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        // Stops the quick search for the typed word, since the full results replace the quick
        // fragment.
        mSummaryModel.cancel();
        // A newly added result fragment searches by itself once its views exist.
        if (mSearchResultFragment.isAdded()) {
            mSearchResultFragment.startSearch();
        } else {
            showFragment(mSearchResultFragment);
        }
    }

    private void showFragment(Fragment fragment) {
        mClearButton.setVisibility(View.VISIBLE);
        mHotWordView.setVisibility(View.GONE);
        // The two fragments are never attached together: the one not requested is removed first.
        Fragment other = fragment == mQuickSearchFragment ? mSearchResultFragment : mQuickSearchFragment;
        removeFragment(other);
        if (!fragment.isAdded()) {
            // commitNowAllowingStateLoss applies the change at once, so isAdded is already correct
            // on the next call. It also does not throw when the activity's state has been saved.
            getSupportFragmentManager().beginTransaction().add(R.id.search_root_layout, fragment)
                    .commitNowAllowingStateLoss();
        }
    }

    private void removeFragment(Fragment fragment) {
        // The guard turns removal of a detached fragment into a no-op.
        if (fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
    }

    private void loadHotWords() {
        try {
            // The listener replaces the adapter's words with each entry's mQuery, in the order
            // received.
            mHotWordTask = NubiaSearchManager.getInstance(this).getHotWords(
                    new NubiaSearchManager.INubiaGetHotWordsListener() {
                        @Override
                        public void onGetHotWords(List<HotWordEntry> hotWord, int taskId) {
                            // A null list keeps the current words, and answers that arrive while
                            // finishing are ignored.
                            if (hotWord == null || isFinishing()) {
                                return;
                            }
                            mHotWordAdapter.clear();
                            for (HotWordEntry entry : hotWord) {
                                mHotWordAdapter.add(entry.mQuery);
                            }
                        }
                    });
        } catch (Exception e) {
            // Any failure to start the request is only logged, which leaves the hot-word list
            // empty.
            BeanLog.e(TAG, "loadHotWords: " + e);
        }
    }
}
