/*
 * Text entry bar that checks a typed command, hands it to a CommandListener, and keeps a capped,
 * persisted list of past commands that can be shown in a RecyclerView and picked back into the
 * field. Clicks on the send and history buttons go through onClick. The history list opens from
 * the history button and closes whenever the text changes or the field gains focus. Sending and
 * saving are separate steps: sendCommand only notifies the listener, while submitCommand writes
 * the trimmed text to history and clears the field, so callers decide when a command enters
 * history.
 */
package com.solsalor.android.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.adapters.CommandHistoryAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;
import java.util.Arrays;

import ru.nikartm.support.ImageBadgeView;

/**
 * Command entry bar with a history list. History is kept in SharedPreferences as one
 * newline-joined string under "command_history", oldest first. The entry field takes a single
 * line, so a command never holds the separator.
 */
public class CommandView extends LinearLayout implements View.OnClickListener, SelectableListAdapter.AdapterListener {
    private Context context;
    private LinearLayout sendButton;
    private ImageBadgeView historyButton;
    private CommandHistoryAdapter historyAdapter;
    private CommandListener listener;
    private EditText editText;
    /**
     * Tracks whether the history list is shown; showHistory and hideHistory check it so each acts
     * only on a real change of state, and onClick uses it to toggle.
     */
    private boolean historyVisible = false;
    /**
     * validateInput shows its own error popup, so a blank field returns here without a listener
     * call. The text is trimmed before it is passed on, and nothing is saved to history here.
     */
    private void sendCommand() {
        if (!validateInput()) return;
        String command = editText.getText().toString().trim();
        if(listener != null) listener.sendCommand(command);
    }
    public interface CommandListener {
        void sendCommand(String message);
    }
    public CommandView(Context context) {
        super(context);
        initView(context);
    }
    public CommandView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    /**
     * Shared by all three constructors. The layout must be inflated before any findViewById call
     * below, and the context is kept for preferences, the keyboard service and popups.
     */
    public void initView(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.popup_command, this);
        sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(this);
        historyButton = findViewById(R.id.history);
        historyButton.setOnClickListener(this);
        historyButton.setVisibleBadge(false);
        // getSavedCommands returns an empty array when no history is stored.
        if(getSavedCommands().length > 0) {
            historyButton.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's place in the layout while there is no
            // history yet.
            historyButton.setVisibility(INVISIBLE);
        }
        editText = findViewById(R.id.editView);
        // Any edit, including the setText from picking a history item, closes the list so it does
        // not cover the text being typed.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                hideHistory();
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if(isFocused) {
                    hideHistory();
                }
            }
        });
    }
    public CommandView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
    /**
     * Reads the field again by id and trims it, so a field holding only spaces counts as empty and
     * brings up the error popup; returns true only for non-blank text.
     */
    public boolean validateInput() {
        String command = ((EditText) findViewById(R.id.editView)).getText().toString().trim();
        if (command == null || command.length() == 0) {
            new MessagePopup(context).showError(context.getString(R.string.please_write_a_command));
            return false;
        }
        return true;
    }
    public void hideHistory() {
        if(historyVisible) {
            historyVisible = false;
            RecyclerView rc_command_history = this.findViewById(R.id.rc_command_history);
            rc_command_history.setVisibility(GONE);
        }
    }
    /**
     * Does nothing before initView has set editText; the window token ties the hide request to
     * this field's window.
     */
    public void hideKeyboard() {
        if(editText != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
    /**
     * With nothing stored, the result is an empty array.
     */
    public String []getSavedCommands() {
        // The preferences file name comes from a string resource, and mode 0 is MODE_PRIVATE.
        // Without a context the result is the same empty array as having no history.
        if(context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.solsalor), 0);
            String commands = sharedPreferences.getString("command_history", "");
            if(commands.isEmpty()) return new String[0];
            // split drops trailing empty strings, so "ls\npwd" yields ["ls", "pwd"] in saved
            // order.
            String []splits = commands.split("\n");
            return splits;
        } else {
            return new String[0];
        }
    }
    /**
     * Blank input is ignored and the field is left as it was; otherwise the trimmed command is
     * stored and the field is cleared.
     */
    public void submitCommand() {
        String command = editText.getText().toString().trim();
        if (command.length() > 0) {
            saveCommand(command);
            editText.setText("");
        }
    }
    public void saveCommand(String command) {
        if(context != null) {
            String commands[] = getSavedCommands();
            StringBuilder builder = new StringBuilder();
            int maxHistorySize = 100;
            // Keeps only the newest 100 existing entries before appending, so the stored list
            // holds at most 101. With 150 saved, startIndex is 50, indices 50 to 149 are kept, and
            // the new command becomes the last line.
            int startIndex = commands.length - maxHistorySize;
            if(startIndex < 0) startIndex = 0;
            for(int i = startIndex; i< commands.length;i++) {
                builder.append(commands[i]);
                builder.append("\n");
            }
            // The new command goes last with no trailing newline, matching the oldest-first order
            // that getSavedCommands reads back.
            builder.append(command);
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.solsalor), 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("command_history", builder.toString());
            // commit writes synchronously, so a getSavedCommands call made right after sees the
            // new entry.
            editor.commit();
        }
    }
    public void showHistory() {
        if(!historyVisible) {
            hideKeyboard();
            historyVisible = true;
            RecyclerView rc_command_history = this.findViewById(R.id.rc_command_history);
            rc_command_history.setNestedScrollingEnabled(false);
            rc_command_history.setVisibility(VISIBLE);
            // A new adapter is built each time the list opens and is filled from preferences, so
            // commands saved since the last opening appear.
            historyAdapter = new CommandHistoryAdapter(context, this);
            LinearLayoutManager commentsLayout = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            commentsLayout.setReverseLayout(false);
            rc_command_history.setLayoutManager(commentsLayout);
            rc_command_history.setAdapter(historyAdapter);
            String commands[] = getSavedCommands();
            if(commands.length > 0) {
                ArrayList <String> items = new ArrayList<String>(Arrays.asList(commands));
                historyAdapter.setItems(items);
                // Scrolls to the last index, which holds the newest command because the list is
                // oldest first.
                rc_command_history.scrollToPosition(items.size() - 1);
            }
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send:
                sendCommand();
                break;
            case R.id.history:
                if(historyVisible) {
                    hideHistory();
                } else {
                    showHistory();
                }
                break;
        }
    }
    public void setListener(CommandListener listener) {
        this.listener = listener;
    }

    @Override
    public void onHeaderClick() {

    }

    @Override
    public void onItemClick(Object object) {
        // Acts only when a listener is set. The chosen command is placed in the field for editing,
        // not sent.
        if(object != null && listener != null) {
            String command = (String)object;
            editText.setText(command);
            hideHistory();
        }
    }

    @Override
    public void onFooterClick() {

    }
}
