/*
 * Runs a billiards-style applet game on one background thread. run loads a stage map and images,
 * then calls all_state(false) about every 40 ms, while mouse presses call all_state(true) on the
 * event thread; the method is synchronized, so a click and a frame never run at once. all_state
 * dispatches on the byte state through the title, instructions, aiming, ball motion, scoring,
 * bonus, stage transition, game over and ending screens. Each frame is drawn into the offscreen
 * images field and buf, and buf is then copied to the screen; paint and update only copy buf. Many
 * fields, including the loop index idx, are shared between methods.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implements Runnable for the frame loop started in init, and both mouse listener interfaces, of
 * which only mousePressed and mouseMoved do any work.
 */
public class Billi extends Applet implements Runnable,MouseMotionListener,MouseListener
{
	/**
	 * Drawn on the title screen starting at the horizontal centre, y 210.
	 */
	String sign="ver2.03(2004/12/14)";
	final Color skyblue = new Color(198,255,255);
	final Color deep_green = new Color(116,224,64);
	final Color teal = new Color(0,128,128);

	Image buf;			/*表画面*/
	/**
	 * Sized 310x400 in init and copied into buf at offset margin, so ball coordinates are relative
	 * to this image, not to the applet.
	 */
	Image field;		/*ゲームフィールド*/
	Graphics main_g,buf_g,field_g;

	Thread thread = null;
	final Dimension applet_size = new Dimension(350,500);/*ゲーム画面サイズ*/

	URL codebase;
	AudioClip fail_audio = null,bound_audio = null;
	final int img_number=7;	/*全画像数*/	
	static String img_names[] = 
		{"ball_me.gif","ball_bad.gif","ball_01.gif","ball_02.gif","ball_03.gif","ball_04.gif","ball_05.gif"};

	Image ball_img[] = new Image[img_number];
	Image me_bad_img,me_eye_img,title_img,frame_img;
	Image target_img;

	/**
	 * Mouse position minus margin, which puts it in field coordinates; click tests in all_state
	 * add margin back to compare against raw applet pixels.
	 */
	int xpos,ypos;
	/**
	 * Y coordinate of the red menu pointer drawn by draw_mark: 263, 288 or 313 for the first,
	 * second and third menu row.
	 */
	int mark;
	/**
	 * Current screen code switched on in all_state: 0 title, -1 instructions, 5/8/9 stage
	 * transitions, 10 aiming, 20 balls moving, 30 scoring, 40 bonus, 90/95 game over and continue,
	 * 100/105/110 ending.
	 */
	byte state;

	/**
	 * Target frame period in milliseconds; run subtracts the time spent drawing before sleeping.
	 */
	final int sleep_time=40;
	final int margin=20;
	final int foul_point=-10;
	final int fail_limit=5;

	int score,fail,bonus;
	boolean soundflag=false;
	/**
	 * ura toggles a numeric readout of the aim angle, switched by clicking the target icon while
	 * aiming.
	 */
	boolean moving=false,ready=false,ura=false;
	ScoreDialog score_dialog=null;
	/**
	 * Shared loop index used by most methods; a method looping on idx must not call another method
	 * that also loops on it, or the outer loop would jump.
	 */
	int idx;
	int conti=0;
	/**
	 * Frame counter reused by every animated state; each state resets or reloads it before handing
	 * over to the next.
	 */
	int anime=0;
	/**
	 * Frames left of the shaking field after the cue ball touches a kind 1 ball; set to margin, so
	 * the shake lasts 20 frames.
	 */
	int billitime=0;
	/**
	 * target is the kind the shot must hit first, hitkind the kind it actually hit first (0 while
	 * nothing hit), holder the index of the ball carrying the chain (-1 when broken), shot the
	 * 1-based shot count for the stage.
	 */
	int target,hitkind,stage,holder,shot;
	/**
	 * Where the cue ball stood when the shot was taken, so the cue can stay drawn there for a
	 * while after the ball leaves.
	 */
	double hit_x,hit_y;

	/**
	 * Radii by kind: r0 for kind 0, r1 for kind 1, r2 for kinds 2 to 6, as set_balls assigns them.
	 */
	final int r0=8,r1=30,r2=8;
	/**
	 * Assigned to Ball.mu at each stage start; set_start uses 1.0 for the title demo instead.
	 */
	final double mu0 = 0.996;
	/**
	 * trans_holder stops moving the count to a new ball once the combined p would reach this
	 * value, counting the overflow in spare.
	 */
	final int bug_limit=500;
	/**
	 * Counts chain transfers refused by bug_limit; reset in set_start and folded into the value
	 * game_over passes to the dialog.
	 */
	int spare=0;

	Ball balls[] = new Ball[16];
	final int max_ball = 16;/*最大ボール数*/
	final String filename = "map.txt";
	short ball_num;/*ステージのボール数*/
	short max_stage;/*全ステージ数*/
	short ball_info[][];	/*ボール情報*/
	/*ball_info[stage]
	 *	[0] 	ボール数
	 *	[3*i+1] i番目のボール x座標(0<=i<ball_num)
	 *	[3*i+2] i番目のボールのy座標
	 *	[3*i+3] i番目のボールの種類(0-6)
	 */

	final int Arrow_X[] = {18,25,25,35,25,25,18};
	/**
	 * Arrow_X/Arrow_Y outline a seven-point arrow pointing along +X from the cue ball centre;
	 * draw_arrow rotates it toward the mouse.
	 */
	final int Arrow_Y[] = {5,5,10,0,-10,-5,-5};
	/**
	 * Cue outlines in the same local frame: a 200 px tapered stick behind the ball and a short
	 * white tip, both shifted back by the charge amount in draw_cue.
	 */
	final int Cue_X[]   = {0,-200,-200,0};
	final int Cue_Y[]   = {4,6,-6,-4};
	final int Cue_top_X[]= {0,-10,-10,0};
	final int Cue_top_Y[]= {3,3,-3,-3};

	/**
	 * Working data for the ending screen's 30x400 gradient bars: size, pixel array, current
	 * red/green/blue and the per-frame red and blue steps.
	 */
	int index=0,w,h,red,green,blue,pix[],deltar,deltag,deltab;
	MemoryImageSource source;
	Image image;

	/**
	 * cos0/sin0 hold the aim direction from draw_arrow; s0 is the shot power that swings between
	 * 0.2 and 3.8 while aiming, moving by ds each frame.
	 */
	double cos0,sin0,s0=0,ds;

	Font msgFont = new Font("Monospaced",Font.PLAIN,15);
	Font smallFont = new Font("Monospaced",Font.PLAIN,12);
	Font scoreFont = new Font("Monospaced",Font.BOLD,16);
	Font bigFont = new Font("Monospaced",Font.PLAIN,30);

	/*■■■■■ Applet用 関数 ■■■■■*/
	public void stop()
	{
		if(bound_audio!=null)bound_audio.stop();
		// Stops the frame loop thread; the next start of the applet does not create a new one,
		// since only init builds the thread.
		if(thread!=null)thread.stop();
		if(score_dialog != null) score_dialog.dispose();
	}
	private void next_stage()
	{
		// State 5 plays the field-shrink animation and then loads the next stage or goes to the
		// ending.
		anime=0;
		state=5;
	}
	/**
	 * Resolves a contact as an equal-mass elastic collision: each velocity is split into parts
	 * along the centre line n and across it, and the two balls swap their normal parts while
	 * keeping their tangent parts. Example: a moving (1,0), b at rest straight to its right:
	 * n=(1,0), va_n=1, vb_n=0, so afterwards a is at rest and b moves (1,0).
	 */
	private void collison(Ball a,Ball b,double s)
	{
		double nx,ny;
		double va_n,va_t,vb_n,vb_t;
		
		// Coincident centres give no direction to split along, and dividing by s would fail.
		if(s==0) return;
		ny=(b.y-a.y)/s;
		nx=(b.x-a.x)/s;
		va_n = a.vx*nx+a.vy*ny;
		va_t = -a.vx*ny+a.vy*nx;
		vb_n = b.vx*nx+b.vy*ny;
		vb_t = -b.vx*ny+b.vy*nx;
		
		a.vx=vb_n*nx-va_t*ny;
		a.vy=va_t*nx+vb_n*ny;
		b.vx=va_n*nx-vb_t*ny;
		b.vy=vb_t*nx+va_n*ny;
		if(soundflag && bound_audio!=null)bound_audio.play();
	}
	/**
	 * Reads the stage list from map.txt beside the applet: a line with the ball count, then that
	 * many lines of "x y kind" separated by single spaces, repeated per stage. Any error draws a
	 * message and clears ready, which makes run stop before images load.
	 */
	private void load_map()
	{
		buf_g.setFont(msgFont);
		buf_g.setColor(Color.black);
		buf_g.drawString(
				"データを読み込んでいます。",10,30);
		main_g.drawImage(buf,0,0,this);

		max_stage=0;
		// Room for at most 10 stages of max_ball balls each; the stage count check below depends
		// on this length.
		ball_info = new short[10][3*max_ball+1];
		InputStream is=null;
		try{
			URL map_url = new URL(codebase,filename);
			is = map_url.openStream();
			BufferedReader d = new BufferedReader(new InputStreamReader(is));
			String s;
			while((s=d.readLine())!=null){
				// Stages read so far stay loaded; max_stage counts only complete stages.
				if(s.equals("")) break;/*endmapまたはファイルエラー*/
				if(max_stage>=ball_info.length){
					data_error("ステージは"+String.valueOf(ball_info.length)+"までです。");
					break;
				}
				ball_num= (short)Integer.parseInt(s);
				if(ball_num>max_ball){
					data_error("ボールは"+String.valueOf(max_ball)+"コまでです。");
					break;
				}
				ball_info[max_stage][0]=ball_num;
				for(idx=0;idx< ball_num;idx++){
					s= d.readLine();
					// A null line means the file ended before all of the stage's balls, and is
					// reported the same way as a missing space.
					int index = s==null ? -1 : s.indexOf(" ");
					if(index<0){
						data_error(
								"ボールの座標指定がありません。");
						is.close();d.close();
						return;
					}
					ball_info[max_stage][idx*3+1] =
						(short)Integer.parseInt(s.substring(0,index));
					if((index=s.indexOf(" ",index+1))<0){
						data_error(
								"ボールの種類指定がありません。");
						is.close();d.close();
						return;
					}
					// Example line "120 80 3": the first space is at 3 and the second at 6, so x
					// is "120", y is substring(4,6) "80" and kind is substring(7) "3".
					ball_info[max_stage][idx*3+2] = 
						(short)Integer.parseInt(s.substring(1+s.indexOf(" "),index));
					ball_info[max_stage][idx*3+3] = 
						(short)Integer.parseInt(s.substring(index+1));
					// Positions rejected by Ball.is_in abort the load; the kind check after it
					// bounds kinds to at most 6 so ball_img[kind] stays inside the seven images.
					if(!Ball.is_in(
							ball_info[max_stage][idx*3+1],
							ball_info[max_stage][idx*3+2])){
						data_error(
								"ボールの座標が範囲外です。");
						is.close();d.close();
						return;
					}
					if(ball_info[max_stage][idx*3+3]>6){
						data_error(
								"ボールの種類は"+String.valueOf(6)+"以下です。");
						is.close();d.close();
						return;
					}
				}
				max_stage++;
			}
			is.close();d.close();
		}catch(IOException e){
			System.out.println("Map File open error:"+e);
			load_error();
			return;
		}catch(NumberFormatException e){
			System.out.println("Map Format Error:"+e);
			data_error("数値以外のデータがあります。");
			return;
		}finally{
			try{
				if(is!=null) is.close();
			}catch(IOException e){}
		}
	}
	/**
	 * Loads both clips only on the first start with sound on, drawing a progress bar in thirds,
	 * then plays the gong once as an audible check.
	 */
	private void load_audio()
	{
		if(bound_audio==null){
			buf_g.drawImage(frame_img,margin,margin,this);
			buf_g.setFont(msgFont);
			buf_g.setColor(Color.black);
			buf_g.drawString(
					"音を読み込んでいます。",80,150);
			buf_g.drawString(
					"　しばらくお待ちください。",80,168);
			buf_g.setColor(Color.red);
			buf_g.drawRect(80,180,200,10);
			main_g.drawImage(buf,0,0,this);
			bound_audio = getAudioClip(codebase,
					"image/bound.au");
			buf_g.fillRect(80,180,200/3,10);
			main_g.drawImage(buf,0,0,this);
			fail_audio = getAudioClip(codebase,
					"image/gong.au");
			buf_g.fillRect(80,180,200*2/3,10);
			main_g.drawImage(buf,0,0,this);
			fail_audio.play();
		}
	}
	/**
	 * Draws the cue along the aim direction, pulled back p pixels plus the ball radius from the
	 * point (px,py). Each local point (X,Y) maps to (cos0*X+sin0*Y, sin0*X-cos0*Y); with cos0=1,
	 * sin0=0 the corner (0,4) lands at px-p-8 across and py-4 down, before margin.
	 */
	private void draw_cue(double px,double py,int p)
	{
		int[] px2 = new int[4];
		int[] py2 = new int[4];
		for(idx=0;idx<4;idx++){
			px2[idx] = (int)(cos0*(Cue_X[idx]-p-r0)+
					sin0*Cue_Y[idx]+px+margin);
			py2[idx] = (int)(sin0*(Cue_X[idx]-p-r0)-
					cos0*Cue_Y[idx]+py+margin);
		}
		buf_g.setColor(Color.black);
		buf_g.fillPolygon(px2,py2,4);
		buf_g.setColor(Color.white);
		for(idx=0;idx<4;idx++){
			px2[idx] = (int)(cos0*(Cue_top_X[idx]-p-r0-2)+
					sin0*Cue_top_Y[idx]+px+margin);
			py2[idx] = (int)(sin0*(Cue_top_X[idx]-p-r0-2)-
					cos0*Cue_top_Y[idx]+py+margin);
		}
		buf_g.fillPolygon(px2,py2,4);
		// With ura on, prints 1000*sin0 as an integer, for example 500 for an aim 30 degrees below
		// horizontal.
		if(ura && (state ==10 || state==20)){
			buf_g.setColor(Color.red);
			buf_g.setFont(smallFont);
			buf_g.drawString(String.valueOf((int)(1000*sin0)),285,453);
		}
	}
	public void mouseReleased(MouseEvent e)
	{
	}
	/**
	 * True while any ball of the current stage still moves; state 20 waits for this to turn false.
	 */
	private boolean is_moving()
	{
		for(idx=0;idx<ball_num;idx++)
			if(balls[idx].is_moving()) return(true);
		return(false);
	}
	/**
	 * Called with a as the current holder and b as the ball it touched. The first contact of the
	 * cue ball in a shot sets hitkind; only a hit on the target starts the chain with p=1 on that
	 * ball. Touching a kind 1 ball breaks the chain. Otherwise the count moves on: a holder with
	 * p=2 touching a ball with p=0 gives it 3 and makes it the holder.
	 */
	private void trans_holder(int a,int b)
	{
		if(balls[a].kind==0 && hitkind==0){
			hitkind= balls[b].kind;
			if(hitkind==target){
				holder=b;
				balls[b].p=1;
			}else{
				holder=-1;
			}
		}else if(balls[b].kind==1){
			holder=-1;
		}else if(balls[b].p+balls[a].p+1<bug_limit){
			holder= b;
			balls[b].p += (balls[a].p+1);
		}else{
			spare ++;
		}
	}
/*■■■■■ init関数 ■■■■■*/
	void initForm(){
		setBackground(Color.lightGray);
		setForeground(Color.black);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

/*■■■■■ 共通 関数 ■■■■■*/
	public void update(Graphics g)
	{
		paint(g);
	}
	public void mouseEntered(MouseEvent e)
	{
	}
	public void mouseExited(MouseEvent e)
	{
	}
	private void draw_bg(Color c)
	{
		buf_g.setColor(c);
		buf_g.fillRect(0,0,
				applet_size.width,applet_size.height);
	}
	private void draw_bg()
	{
		buf_g.setColor(skyblue);
		buf_g.fillRect(0,0,
				applet_size.width,applet_size.height);
	}
	/**
	 * Shows the score dialog only for scores of 50 or more, creating it on first use and reusing
	 * it after.
	 */
	private void game_over()
	{
		if(score >= 50){
			if(score_dialog == null){
				score_dialog = new ScoreDialog(this);
			}
			score_dialog.show_dialog(score,
						spare*1000+408,
						1);
		}
	}
	/**
	 * Copies the layout of ball_info[stage] into the Ball objects and resets per-shot counters;
	 * must run before stage is incremented, so stage 0 loads the first map entry.
	 */
	private void set_balls()
	{
		hitkind=0;
		shot=1;/*shot count*/
		target=0;holder=0;
		ball_num=ball_info[stage][0];
		for(idx=0;idx<ball_num;idx++){
			balls[idx].init(ball_info[stage][3*idx+1],
					ball_info[stage][3*idx+2]);
			balls[idx].kind=ball_info[stage][3*idx+3];
			if(balls[idx].kind==1) 
				balls[idx].r=r1;
			else if(balls[idx].kind==0) 
				balls[idx].r=r0;
			else 
				balls[idx].r=r2;
		}
		// Picks the first target from the freshly placed balls.
		set_target();
	}
	/**
	 * Redraws field from the frame image, then the visible balls, then each nonzero p beside its
	 * ball with the holder's count in red.
	 */
	private void draw_balls()
	{
		field_g.drawImage(frame_img,0,0,this);
		/*draw balls*/
		for(idx=0;idx< ball_num;idx++){
			if(balls[idx].state==0)
				field_g.drawImage(ball_img[balls[idx].kind],
					(int)(balls[idx].x)-balls[idx].r,
					(int)(balls[idx].y)-balls[idx].r,this);
		}
		/*draw bug's number*/
		for(idx=0;idx< ball_num;idx++){
			if(balls[idx].state !=0 || balls[idx].p==0)
				continue;
			if(idx==holder) field_g.setColor(Color.red);
			else			field_g.setColor(Color.black);
			field_g.setFont(msgFont);
			field_g.drawString(
					String.valueOf(balls[idx].p),
					(int)(balls[idx].x)+15,
					(int)(balls[idx].y));
		}
	}
	/**
	 * Scoreboard band: a 300x60 white frame centred at y 460 (350-50 wide, 500-430-10 high), with
	 * one me_bad image per fail and three teal sub-panels for target, stage/shot and score.
	 */
	private void draw_score()
	{
		//scoreboard
		draw_msg_frame(applet_size.width-50,
			applet_size.height-430-10,"",
			true,
			460);
			
		//draw x's;
		for(idx=0;idx<fail;idx++) buf_g.drawImage(me_bad_img,
				203+idx*18,
				440,this);
		buf_g.setColor(teal);
		buf_g.drawRoundRect(margin+10 ,435,
							margin*2+15,
							applet_size.height-430-10-10,margin,margin);
		buf_g.drawRoundRect(margin*2+50 ,435,
							margin*5,
							applet_size.height-430-10-10,margin,margin);
		buf_g.drawRoundRect(195 ,435,
							applet_size.width-30-195,
							applet_size.height-430-10-10,margin,margin);
		buf_g.setColor(Color.black);
		buf_g.setFont(scoreFont);
		buf_g.drawString("SCORE",205,478);
		buf_g.drawString(String.valueOf(score),
					270,478);
		buf_g.drawString("STAGE",100,455);
		buf_g.drawString(String.valueOf(stage),
					160,455);
		buf_g.drawString("SHOT",100,478);
		buf_g.drawString(String.valueOf(shot),
					160,478);
	}
	/**
	 * Advances motion in four sub-steps per frame. In each pass a moving ball steps once, then is
	 * tested against the other visible balls; only its first overlap is handled, via the break.
	 * The prev pair check skips a pair that collided last and may still overlap, so they are not
	 * bounced back together.
	 */
	private void ball_move()
	{
		byte col=0;

		do{
			for(idx=0;idx<ball_num;idx++){
				if(balls[idx].state!=0 || !balls[idx].is_moving()) continue;
				balls[idx].time_go();
				if(!balls[idx].is_moving())	continue;
				for(int i=0;i<ball_num;i++){
					if(balls[i].state!=0 || idx==i) continue;
					if(balls[idx].prev==i && balls[i].prev ==idx) continue;
					double d = (balls[idx].x-balls[i].x)*(balls[idx].x-balls[i].x)+
						(balls[idx].y-balls[i].y)*(balls[idx].y-balls[i].y);
					if(d>(balls[idx].r+balls[i].r)*(balls[idx].r+balls[i].r))
						continue;
					// Chain transfer must see the pre-collision order of contact, so it runs
					// before the velocities change.
					if(idx==holder) trans_holder(idx,i);
					else if(i == holder) trans_holder(i,idx);

					/*attack to me*/
					if( (balls[i].kind==0 && balls[idx].kind==1) ||
						(balls[idx].kind==0 && balls[i].kind==1)){
						billitime=margin;
						if(soundflag && fail_audio!=null)fail_audio.play();
						// fail is capped at fail_limit; state 20 checks it right after ball_move.
						if(fail<fail_limit)fail++;
					}

					collison(
						balls[i],
						balls[idx],
						Math.sqrt(d));
					balls[i].prev=idx;balls[idx].prev=i;
					break;
				}
			}
		}while((++col)<4);
	}
	private void draw_target()
	{
		buf_g.setFont(msgFont);
		buf_g.setColor(Color.black);
		buf_g.drawString("TARGET",33,453);
		buf_g.drawImage(ball_img[target],48,462,this);
	}
	public void mouseDragged(MouseEvent e)
	{
	}
	public void mouseClicked(MouseEvent e)
	{
	}
	public void mousePressed(MouseEvent e)
	{
		all_state(true);
	}
	/**
	 * Target becomes the kind of the first visible ball, in array order, whose kind is 2 to 6; 0
	 * means none remain and the stage is cleared.
	 */
	private void set_target()
	{
		target=0;
		for(idx=0;idx<ball_num;idx++){
			if(balls[idx].kind!=0 && balls[idx].kind!=1
					&& balls[idx].state ==0){
				target = balls[idx].kind;
				break;
			}
		}
	}
	public void paint(Graphics g)
	{
		g.drawImage(buf,0,0,this);
	}
	/**
	 * Aiming in state 10 reads these values on the next frame.
	 */
	public void mouseMoved(MouseEvent e)
	{
		xpos = e.getX()-margin;
		ypos = e.getY()-margin;
	}
	/**
	 * Reports the stage and ball being read when the error hit, both 1-based, and clears ready so
	 * run exits.
	 */
	private void data_error(String s)
	{
		buf_g.drawString("データファイルがまちがっています。",10,
				50);
		buf_g.drawString("STAGE : "+String.valueOf(max_stage+1),
				margin,70);
		buf_g.drawString("BALL  : "+String.valueOf(idx+1),
				margin,90);
		buf_g.drawString(s,10,110);
		main_g.drawImage(buf,0,0,this);
		ready=false;
	}
	/**
	 * Advances one frame when clicked is false and handles a press when it is true; most states
	 * return on a click so a press cannot also draw a frame.
	 */
	public synchronized void all_state(boolean clicked)
	{
	switch(state){
	case 10:/*KEEP STATE*/
		if(clicked){
		/*角度表示の切替*/
			if(xpos+margin>48 && xpos+margin<64 &&
					ypos +margin>462 && ypos +margin<478){
				if(ura){
					ura=false;
				}else{
					ura=true;
				}
        	}else{
				hit_x=balls[0].x;
				hit_y=balls[0].y;
				// A minimum launch speed of 0.3 keeps a tap at the bottom of the swing from
				// leaving the ball still.
				if(s0<0.3) s0=0.3;
				balls[0].vx=s0*cos0;
				balls[0].vy=s0*sin0;
				anime=0;hitkind=0;holder=0;
				billitime=0;
				state=20;
			}
			return;
		}
		draw_bg();
		// s0 bounces between 0.2 and 3.8 in steps of 0.2, about 18 frames each way; ds starts at
		// 0, and the s0<=0.2 test sets it, because state 9 resets s0 to 0.
		if(s0>= 3.8) ds=-0.2;
		if(s0<= 0.2) ds=0.2;
		s0+=ds;
		// The cue ball shows its eye image while power is at or below 0.6.
		if(s0<=0.6) draw_me(me_eye_img);
		else		draw_me(ball_img[0]);
		buf_g.drawImage(field,margin,margin,this);
		draw_score();
		draw_target();
		draw_arrow();
		draw_cue(balls[0].x,balls[0].y,(int)(s0*12));
		main_g.drawImage(buf,0,0,this);
		break;
	case 90:/*KEEP STATE*/
		if(clicked) return;
		anime++;
		if(anime<=10){
			buf_g.drawImage(field,margin,margin,this);
			draw_msg_frame(14*anime,anime*5,
					"");
		}else{
			buf_g.setColor(Color.black);
			buf_g.setFont(bigFont);
			buf_g.drawString("GAME OVER",
					108,
					162);
			if(anime>12){
				game_over();
				state=95;
			}
		}
		draw_score();
		main_g.drawImage(buf,0,0,this);
		break;
	case 20:/*KEEP STATE*/
		if(clicked) return;
		ball_move();
		// Game over is checked before drawing so the losing frame goes straight to state 90.
		if(fail>= fail_limit) {
			anime = 0;
			state=90;
			return;
		}
		draw_bg();
		draw_balls();
		if(billitime>0){/*attack*/
			draw_me(me_bad_img);
			// Alternates the field 3 px left and right each frame for the shake.
			if(billitime % 2<1)
				buf_g.drawImage(field,margin-3,margin,this);
			else
				buf_g.drawImage(field,margin+3,margin,this);
			billitime--;
		}else{
			buf_g.drawImage(field,margin,margin,this);
		}
		draw_score();
		if(anime<margin){/*Keep cue*/
			draw_cue(hit_x,hit_y,0);
			anime++;
		}/*アニメーションここまで*/
		if(hitkind!=0 && hitkind!=target){
			draw_msg_frame(120,50,
				"FOUL "+String.valueOf(foul_point),false);
		}
		main_g.drawImage(buf,0,0,this);
		/*ボールが静止したか*/
		if(!is_moving() && billitime==0){
			anime=0;
			state=30;
		}
		break;
	case 8:/*KEEP STATE*/
		if(clicked) return;
		anime++;
		draw_bg();
		draw_msg_frame(100,40,"STAGE "+String.valueOf(stage),
				true,180);
		buf_g.setColor(deep_green);
		buf_g.fillRect(margin,216,310,8);
		draw_score();
		main_g.drawImage(buf,0,0,this);
		// After 21 banner frames the stage's balls are drawn into field and anime is set to 26 for
		// state 9 to count down.
		if(anime>margin){
			draw_balls();
			anime=26;
			state=9;
		}
		break;
	case 9:/*KEEP STATE*/
		if(clicked) return;
		draw_bg();
		if(anime>0){
			anime--;
			// Height 400-anime*15 with a top offset of half that loss keeps the field centred;
			// anime 25 gives a 25 px strip, 0 the full field.
			buf_g.drawImage(field,margin,margin+anime*15/2,310,400-anime*15,this);
			draw_msg_frame(100,40,"STAGE "+String.valueOf(stage),
					true,180);
			draw_score();
			main_g.drawImage(buf,0,0,this);
		}else{
			state=10;
			s0 = 0.0;
		}
		break;
	case 5:/*KEEP STATE*/
		if(clicked) return;
		draw_bg();
		anime++;
		if(anime<26){
			buf_g.drawImage(field,margin,margin+anime*15/2,310,400-anime*15,this);
		}else{
			anime=0;
			// stage was incremented when each stage loaded, so equality means the last map entry
			// is done.
			if(stage == max_stage) state=100;
			else{
				set_balls();
				stage++;
				Ball.mu=mu0;
				state=8;
			}
		}
		draw_score();
		main_g.drawImage(buf,0,0,this);
		break;
	case 30:/*KEEP STATE*/
		if(clicked) return;
		draw_bg();
		anime++;
		for(idx=0;idx< ball_num;idx++){
			if(balls[idx].p<=0) continue;
			balls[idx].state=0;
			// Blinks the balls that scored: hidden 4 of every 10 frames, except the cue ball.
			if(anime % 10<4){
				if(balls[idx].kind!=0) balls[idx].state=1;/*INVISIBLE*/
			}
		}
		draw_balls();
		buf_g.drawImage(field,margin,margin,this);
		draw_score();
		if(hitkind!=target)
			draw_msg_frame(120,50,
				"FOUL "+String.valueOf(foul_point),
				false);
		main_g.drawImage(buf,0,0,this);
		// After 41 frames, balls with p>0 other than the cue ball vanish, and all their p go to
		// the score.
		if(anime>2*margin){
			for(idx=0;idx< ball_num;idx++){
				balls[idx].prev=-1;
				if(balls[idx].p<=0) continue;
				if(balls[idx].kind!=0) balls[idx].state=1;/*INVISIBLE*/
				score += balls[idx].p;
				balls[idx].p=0;
			}
			draw_score();
			draw_balls();
			// A shot that hit nothing first also counts as a foul here, since hitkind stays 0
			// while target is not.
			if(target==hitkind){
				set_target();
			}else{
				score += foul_point;
			}
			main_g.drawImage(buf,0,0,this);
			if(target ==0){
				// Clearing a stage on shot 3 gives (11-3)*10 = 80; on shot 11 or later the bonus
				// is 0 or less and is skipped.
				bonus = (11-shot)*10;
				if(bonus>0){
					anime=0;
					state=40;
				}else{
					next_stage();
				}
			}else{
				shot ++;
				state=10;
			}
		}
		break;
	case 40:
		if(clicked) return;
		int bonus_width,bonus_height;
		anime++;
		// The frame grows by 14x5 per frame to 140x50, the text shows after frame 10, and the
		// bonus is added after frame 50.
		if(anime<10){
			bonus_width=14*anime;
			bonus_height= 5*anime;
		}else{
			bonus_width=140;
			bonus_height= 50;
		}
		draw_msg_frame(bonus_width,bonus_height,"");
		if(anime>10){
			draw_msg_frame(bonus_width,bonus_height,
				"BONUS +"+String.valueOf(bonus));
		}
		if(anime>50){
			score += bonus;
			next_stage();
			return;
		}
		main_g.drawImage(buf,0,0,this);
		break;
	case 0:/*KEEP STATE*/
		// Frames run the demo rack physics in the background; a click only picks the menu item.
		if(!clicked) {
			draw_bg();
			ball_move();
			draw_balls();
			buf_g.drawImage(field,margin,margin,this);
			buf_g.drawImage(title_img,
					(applet_size.width-166)/2,140,this);
			buf_g.setFont(smallFont);
			buf_g.setColor(Color.black);
			buf_g.drawString(sign,applet_size.width/2,210);
			buf_g.drawString("Copyright 2002 Sample Koubou",30,
								applet_size.height-2*margin);
			buf_g.setColor(Color.blue);
			buf_g.drawString("サンプル工房・ミニゲームで遊ぶページ",30,
								applet_size.height-margin);
			buf_g.drawLine(30,applet_size.height-margin+2,
						238,	applet_size.height-margin+2);
			draw_msg_frame(115,85,"",true,
					2+264+margin);
			buf_g.setColor(Color.black);
			buf_g.setFont(scoreFont);
			buf_g.drawString("スタート",margin+130,270);
			buf_g.drawString("せつめい",margin+130,295);
			if(soundflag)
				buf_g.drawString("♪あり",margin+130,320);
			else
				buf_g.drawString("♪なし",margin+130,320);
		}
		mark = 263;
		// Rows are split on field y: below 255 (raw 275) is start, below 280 instructions, then
		// the sound toggle, with the bottom 50 px band as the link.
		if(ypos<255){
			if(clicked){
				if(soundflag) load_audio();
				score=0;
				next_stage();
				return;
			}else{
				/*nop*/
			}
		}else if(ypos< 280){
			if(clicked){
				state = -1;
				return;
			}else{
				mark +=25;
			}
		}else{
			if(ypos>applet_size.height-50-margin){
				buf_g.setFont(smallFont);
				buf_g.setColor(Color.red);
				buf_g.drawString("サンプル工房・ミニゲームで遊ぶページ",30,
						applet_size.height-margin);
				buf_g.drawLine(30,applet_size.height-margin+2,
								238,	applet_size.height-margin+2);
				if(clicked) show_tabatech();
			}else{	
				if(clicked){
					if(soundflag) soundflag=false;
					else soundflag=true;
				}
			}
			mark += 50;
		}
		if(!clicked) {/*MARK*/
			draw_mark(mark);
			main_g.drawImage(buf,0,0,this);
		}
		break;
	case 100:
		if(clicked) return;
		draw_bg();
		// Builds a 30x400 opaque gradient whose green falls from 255 at the top row to 0 at the
		// bottom: row 0 gives 255*400/399 truncated to 255, row 399 gives 255*1/399 = 0.
		w=30;
		h=400;
		pix = new int[w*h];
		index=0;blue=0;red=0;
		for(int y=0;y<h;y++){
			green=255*(h-y)/(h-1);
			for(int x=0;x<w;x++)
				pix[index++] = (255<<24) | (red<<16) | (green<<8) | blue;
		}
		source=new MemoryImageSource(w,h,pix,0,w);
		// Animated so state 110 can rewrite pix and push it with newPixels.
		source.setAnimated(true);
		image = createImage(source);
		state=105;anime=0;
		break;
	case 105:
		if(clicked) return;
		anime+=5;
		draw_bg();
		// Both bars grow 5 px a frame around y 250, reaching full height after 80 frames.
		buf_g.drawImage(image,30,250-anime/2,30,anime,this);
		buf_g.drawImage(image,applet_size.width-60,250-anime/2,30,anime,this);
		if(anime>80){
			buf_g.setColor(Color.black);
			buf_g.setFont(scoreFont);
			buf_g.drawString("   ．．．おわり．．．",70,250-anime/2+50);
		}
		main_g.drawImage(buf,0,0,this);
		if(anime>=400){
			buf_g.drawString("SCORE : "+String.valueOf(score),100,200);
			buf_g.setFont(msgFont);
			// Score tiers pick the closing message: under 300, 500, 800, 1000, 1200, 1500, or
			// above.
			if(score<300){
				buf_g.drawString("あらら。。もっとがんばってね。",70,230);
			}else if(score<500){
				buf_g.drawString("もっといい点数がとれるハズ。。",70,230);
			}else if(score<800){
				buf_g.drawString("もう一回チャレンジしましょう。",70,230);
			}else if(score<1000){
				buf_g.drawString("練習すればもっと伸びます。",70,230);
			}else if(score<1200){
				buf_g.drawString("なかなかの腕前ですねぇ。",70,230);
			}else if(score<1500){
				buf_g.drawString("すばらしい点数ですね！",70,230);
			}else{
				buf_g.drawString("これはすごい！もうプロです。",70,230);
			}
			buf_g.setFont(smallFont);
			buf_g.drawString("製作：やまだ",200,applet_size.height-60);
			anime=0;state=110;
			red=0;blue=0;deltar=8;deltab=0;
			game_over();
		}
		break;
	case 110:
		if(clicked){
			set_start();
			state=0;
			return;
		}
		// Cycles the bar colour: red climbs by 8 until it would pass 255, then blue climbs by 8,
		// then red falls by 5, then blue falls by 5, then red climbs again. Example: red 248+8=256
		// is undone to 248 and blue starts rising.
		red+=deltar;blue+=deltab;
		if(red>255){red -= deltar;deltab = 8;deltar = 0;}
		if(blue>255){blue -= deltab;deltar= -5;deltab = 0;}
		if(red<0){red -= deltar;deltab = -5;deltar = 0;}
		if(blue<0){blue -= deltab;deltar= 8;deltab=0;}
		index=0;
		for(int y=0;y<h;y++){
			green=255*(h-y)/(h-1);
			for(int x=0;x<w;x++)
				pix[index++] = (255<<24) | (red<<16) | (green<<8) | blue;
		}
		source.newPixels();
		buf_g.drawImage(image,30,50,this);
		buf_g.drawImage(image,applet_size.width-60,50,this);
		main_g.drawImage(buf,0,0,this);
		break;
	case 95:
		draw_msg_frame(140,70,"",true,275);
		buf_g.setFont(scoreFont);
		buf_g.setColor(Color.black);
		buf_g.drawString("はじめから",150,270);
		buf_g.drawString("つづきから",150,295);
		mark = 263;
		if(ypos<255){
			if(clicked){
				set_start();
				return;
			}else{
				/*nop*/
			}
		}else {
			if(clicked){
				conti=1;score=0;fail=0;
				// Stepping stage back lets state 5 reload the same map entry and increment again,
				// so the failed stage replays with score and fails reset.
				stage--;
				next_stage();
				return;
			}
			mark +=25;
		}
		/*MARK*/
		draw_mark(mark);
		main_g.drawImage(buf,0,0,this);
		break;
	case -1:
		if(ypos>applet_size.height-50-margin){
			buf_g.setColor(Color.red);
			if(clicked) {
				show_tabatech();
				return;
			}
		}else{	
			buf_g.setColor(Color.blue);
		}
		buf_g.setFont(smallFont);
		buf_g.drawString("サンプル工房・ミニゲームで遊ぶページ",30,
				applet_size.height-margin*1);
		buf_g.drawLine(30,applet_size.height-margin+2,
				238,	applet_size.height-margin+2);
		/*setumei page*/
		if(clicked) {
			state=0;
			return;
		}
		// Line spacing for the instruction text below.
		int step=margin;
		buf_g.drawImage(frame_img,margin,margin,this);
		buf_g.setFont(msgFont);
		buf_g.setColor(Color.black);
		// The eye image shows on frames 20 to 25 of every 26-frame cycle, a blink.
		if(anime>=20){
			buf_g.drawImage(me_eye_img,80,80,this);
			if(anime>25) anime = 0;
		}
		else buf_g.drawImage(ball_img[0],80,80,this);
		anime++;
		buf_g.drawString("←マイボール",100,95);
		buf_g.drawString("画面左下に出るTargetボールを",70,120);
		buf_g.drawString("ねらってマイボールを打ちます。",70,120+step);
		buf_g.drawString("Targetボール以外のボールに",70,130+2*step);
		buf_g.drawString("先に当たってしまうとファール。",70,130+3*step);
		buf_g.drawString(String.valueOf(foul_point)+"減点です。",70,130+4*step);
		buf_g.drawString("マイボールがビリビリボールに",70,140+5*step);
		buf_g.drawString(String.valueOf(fail_limit)+"回以上当たるとゲームオーバー。",70,140+6*step);
		buf_g.drawString("詳しくは「遊び方」を",70,150+7*step);
		buf_g.drawString("見てください。",70,150+8*step);
		buf_g.drawImage(ball_img[1],225,
						300,this);
		buf_g.drawImage(me_bad_img,215,
				 345,this);
		buf_g.drawString("ビリビリボール→",100,
						340);
		main_g.drawImage(buf,0,0,this);
		break;
	default:
		break;
	}
	}
	public Billi()
	{
	}
	/**
	 * Requests all images, registers them under MediaTracker ids 0 to 10, and waits for each id in
	 * turn for up to an hour, advancing the progress bar by 1/11 each time.
	 */
	private void load_img()
	{
		buf_g.setFont(msgFont);
		buf_g.setColor(Color.black);
		buf_g.drawString(
				   "絵を読み込んでいます。",10,30+40);
		buf_g.drawString(
				   "　しばらくお待ちください。",10,30+58);
		buf_g.setColor(Color.red);
		buf_g.drawRect(margin,margin+80,200,10);
		main_g.drawImage(buf,0,0,this);
		MediaTracker mt = new MediaTracker(this);
		for(idx=0;idx<img_number;idx++){
			ball_img[idx] = getImage(codebase,
					 "image/" +img_names[idx]);
			mt.addImage(ball_img[idx],idx);
		}
		title_img = getImage(codebase,"image/title_billi.gif");
		frame_img =getImage(codebase,"image/frame.gif");
		me_bad_img =getImage(codebase,"image/ball_me_bad.gif");
		me_eye_img =getImage(codebase,"image/ball_me_eye.gif");
		mt.addImage(title_img,img_number);
		mt.addImage(frame_img,img_number+1);
		mt.addImage(me_bad_img,img_number+2);
		mt.addImage(me_eye_img,img_number+3);
		for(idx=0;idx<img_number+4;idx++){
			try{
				mt.waitForID(idx,3600000);
				buf_g.fillRect(margin,margin+80,
						200*idx/(img_number+4),10);
				main_g.drawImage(buf,0,0,this);
			}catch(InterruptedException e){};
		}
	}
	private void draw_msg_frame(int width,int height,String msg)
	{
		draw_msg_frame(width,height,msg,true);
	}
	private void draw_msg_frame(int width,int height,String msg,boolean blank)
	{
		draw_msg_frame(width,height,msg,blank,
				150);
	}
	/**
	 * Draws a box of the given size centred horizontally, with middle_height as its vertical
	 * centre: an optional white fill, three nested teal outlines and msg in bold at its left edge
	 * plus margin.
	 */
	private void draw_msg_frame(int width,int height,String msg,boolean fill,int middle_height)
	{
		if(fill){
			buf_g.setColor(Color.white);
			buf_g.fillRoundRect(
					(applet_size.width-width)/2,
					middle_height-height/2,
					width,
					height,
					margin,margin);
		}
		buf_g.setColor(teal);
		buf_g.drawRoundRect(
				(applet_size.width-width)/2,
				middle_height-height/2,
				width,
				height,
				margin,margin);
		buf_g.drawRoundRect(
				(applet_size.width-width)/2-1,
				middle_height-height/2-1,
				width+2,
				height+2,
				margin+2,margin+2);
		buf_g.drawRoundRect(
				(applet_size.width-width)/2-2,
				middle_height-height/2-2,
				width+4,
				height+4,
				margin+4,margin+4);

		buf_g.setFont(scoreFont);
		buf_g.setColor(Color.black);
		buf_g.drawString(msg,(applet_size.width-width)/2+margin,
				middle_height+8);
	}
	/**
	 * Points the arrow from the cue ball toward the mouse; when the mouse sits exactly on the ball
	 * centre the previous direction is kept, avoiding division by zero.
	 */
	private void draw_arrow()
	{
		int px1[]=new int[7];
		int py1[]=new int[7];
		double dis = Math.sqrt(
			(balls[0].x - xpos)*(balls[0].x - xpos)+
			(balls[0].y - ypos)*(balls[0].y - ypos));
		if(dis!=0){
			sin0 = (ypos-balls[0].y)/dis;
			cos0 = (xpos-balls[0].x)/dis;
		}
		buf_g.setColor(Color.black);
		for(idx=0;idx<7;idx++){
			px1[idx] = (int)(cos0*Arrow_X[idx]+
					sin0*Arrow_Y[idx]+balls[0].x+margin);
			py1[idx] = (int)(sin0*Arrow_X[idx]-
					cos0*Arrow_Y[idx]+balls[0].y+margin);
		}
		buf_g.drawPolygon(px1,py1,7);
	}
	/**
	 * A red triangle pointing right, its tip at x 145 and its centre at the given y.
	 */
	private void draw_mark(int height)
	{
		int px1[]=new int[3];
		int py1[]=new int[3];
		int px[]={0,15,0};
		int py[]={10,0,-10};
		for(idx=0;idx<3;idx++){
			px1[idx] = px[idx]+ 130;
			py1[idx] = py[idx]+height;
		}
		buf_g.setColor(Color.red);
		buf_g.fillPolygon(px1,py1,3);
	}
	/**
	 * Draws into field, so it must follow draw_balls and come before field is copied into buf.
	 */
	private void draw_me(Image img)
	{
		field_g.drawImage(img,(int)(balls[0].x)-balls[0].r,
				(int)(balls[0].y)-balls[0].r,this);
	}
	private void show_tabatech()
	{
		try{
			getAppletContext().showDocument(new URL("http://www.minigame.example/"),"_blank");
		}catch(MalformedURLException e){
		return;
		}
	}

/*■■■■■ Applet用 run関数 ■■■■■*/
	public void run()
	{
		ready=true;
		load_map();
		if(!ready) return;
		load_img();
		set_start();
		while(ready){
			long next_ms = System.currentTimeMillis() + sleep_time;
			all_state(false);
			try{
				// Math.max keeps the sleep at zero or more when a frame overruns, since
				// Thread.sleep rejects negative times.
				Thread.sleep(Math.max(0,next_ms-System.currentTimeMillis()));
			}catch(InterruptedException e){};
		}/*while(ready)*/
	}

/*■■■■■ Applet用 init関数 ■■■■■*/
	public void init()
	{
		initForm();

		/*Graphics初期化*/
		main_g = getGraphics();
		buf = createImage(applet_size.width,applet_size.height);
		field = createImage(310,400);
		buf_g = buf.getGraphics();
		field_g = field.getGraphics();

		/*ball初期化*/
		for(idx=0;idx<max_ball;idx++) balls[idx] = new Ball();

		soundflag = false;
		codebase = getCodeBase();
		setBackground(skyblue);
		thread = new Thread(this);
		thread.start();
	}
	private void load_error()
	{
		buf_g.drawString(
			"データファイルが読めません。",10,70);
		buf_g.drawString(
			"ネットワーク接続を確認してください。",20,90);
		main_g.drawImage(buf,0,0,this);
		ready=false;
		/*Thread 終了*/
	}
	/**
	 * Resets the game and racks the title demo: balls 1 to 15 form a triangle of five rows, with
	 * cnt as the row and ct as the place in it, for example row 2 at (110,110) and (130,110).
	 * Their kinds cycle 3,4,5,6,2 by idx%5+2, and the cue ball starts at (10,250) already moving.
	 */
	private void set_start()
	{
		spare=0;
		conti=0;target=0;hitkind=0;holder=0;score=0;bonus=0;
		Ball.mu=1.0;
		state=0;
		ball_num=max_ball;
		stage=0;fail=0;
		int cnt=1,ct=1;
		for(idx=1;idx<ball_num;idx++){
			balls[idx].init(
					120-(cnt-1)*10+(ct-1)*20,
					150-cnt*20);
			if(ct==cnt) {cnt++;ct=1;}
			else ct++;
			balls[idx].kind=(idx%5)+2;
			balls[idx].r=r0;
		}
		balls[0].init(10,250);
		balls[0].vx=4.125;
		balls[0].vy=3.0;
		balls[0].r=r0;
		balls[0].kind=0;
	}
}
