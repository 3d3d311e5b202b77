/*
 * Shows the game-over score and a code in a modeless dialog with three stacked rows: score, code
 * and a close button. The constructor takes the Frame holding the applet as owner; show_dialog
 * fills both labels, resizes and shows the dialog, and the button only hides it, so one instance
 * can be shown again.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*■■■■■ ゲーム終了時のスコア表示 ■■■■■*/
public class ScoreDialog extends Dialog implements ActionListener
{
	Label score_label = new Label();
	Label code_label = new Label();
	Button close_button = new Button("とじる");

	public ScoreDialog(Applet applet)
	{
		super(owner_frame(applet),"SCORE",false);
		setLayout(new GridLayout(3,1));
		add(score_label);
		add(code_label);
		add(close_button);
		close_button.addActionListener(this);
	}
	/* アプレットを入れているFrame */
	private static Frame owner_frame(Component c)
	{
		while(c!=null && !(c instanceof Frame)) c = c.getParent();
		// Yields null when no ancestor is a Frame.
		return (Frame)c;
	}
	/* mode: 呼び出し側は1を渡すが、使われていない */
	public void show_dialog(int score,int code,int mode)
	{
		score_label.setText("スコア : "+String.valueOf(score));
		code_label.setText("コード : "+String.valueOf(code));
		pack();
		setVisible(true);
	}
	public void actionPerformed(ActionEvent e)
	{
		setVisible(false);
	}
}
