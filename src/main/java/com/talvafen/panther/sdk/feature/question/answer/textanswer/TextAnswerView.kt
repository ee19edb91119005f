/*
 * Builds a text answer input whose right button sends the typed text to the answer callback, with
 * that button tinted in the given color. On construction it focuses the input, asks for the soft
 * keyboard, and registers a global layout listener on the window's root view. That listener pads
 * the bottom of the root view while the keyboard looks open and removes the padding once it
 * closes.
 */
package com.talvafen.panther.sdk.feature.question.answer.textanswer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import com.talvafen.panther.sdk.databinding.TextAnswerViewBinding
import com.talvafen.panther.sdk.feature.question.answer.callback.AnswerViewInterface

@SuppressLint("ViewConstructor")
class TextAnswerView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    @ColorInt color: Int,
    answerViewInterface: AnswerViewInterface<String>,
): LinearLayout(context, attr) {

    private val binding = TextAnswerViewBinding.inflate(LayoutInflater.from(context),
        this, true)

    init {
        binding.inputTextAnswer.apply {
            setOnRightButtonClickListener {
                // The text is read at tap time, so whatever is typed then is sent untrimmed,
                // including an empty string.
                answerViewInterface.onAnswer(binding.inputTextAnswer.editTextView.text.toString())
            }

            editTextView.isFocusable = true

            setDrawableRightColor(color)
        }

        showKeyboard()
        // The listener fires on every layout pass of the window, so the padding follows the
        // keyboard as it opens and closes.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                adjustPaddingForKeyboard(this@TextAnswerView)
            }
        })
    }

    private fun adjustPaddingForKeyboard(view: TextAnswerView) {
        val rect = Rect()
        // The visible display frame excludes the area the keyboard covers, so its bottom marks
        // where the visible window ends.
        view.rootView.getWindowVisibleDisplayFrame(rect)

        val screenHeight = view.rootView.height
        // For example, with a root height of 2000 and a visible bottom of 1200 this gives 800,
        // which is above the 15% threshold of 300, so the bottom padding becomes 900. setPadding
        // also sets the root's other three sides to 0.
        val keyboardHeight = screenHeight - rect.bottom

        // Se o teclado estiver visível, aplica um padding
        if (keyboardHeight > screenHeight * 0.15) {
            // Adiciona padding inferior ao exibir o teclado
            view.rootView.setPadding(0, 0, 0, keyboardHeight + 100)
        } else {
            // Remove padding inferior ao esconder o teclado
            view.rootView.setPadding(0, 0, 0, 0)
        }
    }

    private fun showKeyboard() {
        // The input method shows for the focused view, so focus is requested before the keyboard
        // is asked for.
        binding.inputTextAnswer.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT marks the request as not started by the user, so the system may choose not
        // to show the keyboard.
        imm.showSoftInput(binding.inputTextAnswer, InputMethodManager.SHOW_IMPLICIT)
    }
}
