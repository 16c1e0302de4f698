package app.util;

import javax.microedition.lcdui.Image;

/**
 * The game's texts and numbered images. Texts use MessageView's markup: the two characters \n
 * break a line and \p a page (the line ending in \p is dropped, so write \n\p). Images are the
 * resources /<id>.png, numbered like the music tracks /<id>.mid.
 */
public class TextResources {
	private static TextResources instance = null;

	private String[] messages = {
		// 0: prologue
		"传说山顶的宝箱里封着一件能实现愿望的宝物，六位麻将高手沿山路把守。\\n"
			+ "你带着一副麻将牌出发了。\\n赢光每位高手的钱，再用他指定的牌型和下最后一局，就能登上更高一层。\\n"
			+ "商店里的道具也许能帮上忙。",
		// 1: shop hint
		"方向键选择道具，5键购买，3键离开商店",
		// 2-9: items 0-7
		"风牌符：下一局起手多风牌。",
		"如意符：下一局随机得到一手好牌。",
		"清一符：下一局起手多同一花色的牌。",
		"聚宝符：下一局起手多对子和刻子。",
		"换牌符：开局时可把选中的手牌与牌山交换。",
		"透视镜：打牌时可以看到对手的手牌。",
		"续命符：流局时由你继续摸牌5巡。",
		"回天符：对手和牌时使其无效，牌局继续。",
		// 10-14: stage 0 steps 0-4
		"山脚的茶馆老板：\\n想上山？先赢过我这一关！",
		"茶馆老板：\\n手气不错嘛，我要认真了。",
		"茶馆老板：\\n再输下去，茶馆都要赔给你了！",
		"茶馆老板：\\n佩服！这是奖金，上山吧。",
		"茶馆老板：\\n回去再练练吧，山路可不好走。",
		// 15-19: stage 1
		"林中的琴师：\\n让我教你什么叫纯粹。",
		"琴师：\\n嗯，有几分意思。",
		"琴师：\\n我的琴弦……快要断了。",
		"琴师：\\n纯净如一，我输得心服。",
		"琴师：\\n心不静，牌就不纯。下次再来。",
		// 20-24: stage 2
		"山洞里的守财奴：\\n我的金子谁也别想拿走！",
		"守财奴：\\n我的金子少了！你给我等着！",
		"守财奴：\\n只剩这么点了……求你手下留情。",
		"守财奴：\\n四暗刻……我的金子啊！",
		"守财奴：\\n哈哈，金子还是我的！",
		// 25-29: stage 3
		"寺里的老和尚：\\n施主，三元归一，方见真章。",
		"老和尚：\\n阿弥陀佛，施主牌运正旺。",
		"老和尚：\\n老衲的香火钱所剩无几了。",
		"老和尚：\\n中发白齐聚，善哉。施主请上山。",
		"老和尚：\\n施主与宝物缘分未到。",
		// 30-34: stage 4
		"峰顶的风使：\\n四方之风听我号令，你挡得住吗？",
		"风使：\\n风向变了……",
		"风使：\\n再这样下去，我的风就要停了！",
		"风使：\\n四风齐聚，连风也向着你。去吧！",
		"风使：\\n被风吹下山了吧，下次站稳些。",
		// 35-39: stage 5
		"宝箱的守护者：\\n你是第一个走到这里的人。",
		"守护者：\\n不愧是一路闯上来的人。",
		"守护者：\\n我守了千年的宝物……",
		"守护者：\\n无双之牌！宝物归你了。",
		"守护者：\\n宝物还不属于你，回去吧。",
		// 40: item list hint
		"上下键选择道具，5键使用，0键不使用",
		// 41, 42: bottom prompts
		"按5键继续",
		"按5键继续",
		// 43, 44: map hints
		"按5键挑战第一关，3键进入商店",
		"2/8键选择关卡，5键挑战，3键商店",
		// 45-49: result labels
		"合计：",
		"失去：",
		"获得：",
		"现有：",
		"原有：",
		// 50-53: fan description prefix and suffix, units
		"说明：",
		"\\n（按5键返回）",
		"次",
		"番",
		// 54: tile swap hint
		"左右选牌，5键标记，0键换牌开始",
		// 55: ending
		"你打开了山顶的宝箱。\\n宝物的光芒照亮了整座山。\\n一路上的对手都来为你道贺。\\n"
			+ "原来最珍贵的，是这一路打出的每一张牌。\\n\\n全剧终",
		// 56-61: boss rounds, step 5 of each stage
		"茶馆老板：\\n最后一局！用七对子和牌！",
		"琴师：\\n最后一曲！用清一色和牌。",
		"守财奴：\\n最后一把！用四暗刻和牌！",
		"老和尚：\\n最后一局，请施主以大三元和牌。",
		"风使：\\n最后一阵！用大四喜和牌！",
		"守护者：\\n最后一局！用国士无双和牌！"
	};

	// Names end with the two characters \n, which three callers cut off.
	private String[] yakuNames = {
		"立直 1番\\n", "门前清自摸和 1番\\n", "一发\\n", "岭上开花\\n", "海底捞月 1番\\n",
		"河底捞鱼 1番\\n", "抢杠\\n", "役牌 %U番\\n", "一杯口 1番\\n", "平和 1番\\n",
		"断幺九 1番\\n", "混全带幺九 %U番\\n", "一气通贯 %U番\\n", "三色同顺 %U番\\n", "宝牌 %U番\\n",
		"双立直 2番\\n", "三暗刻 2番\\n", "对对和 2番\\n", "七对子 2番\\n", "纯全带幺九 %U番\\n",
		"混一色 2番\\n", "三杠子 2番\\n", "二杯口 3番\\n", "三色同刻 3番\\n", "小三元 2番\\n",
		"混老头 5番\\n", "清一色 %U番\\n", "清老头 8番\\n", "大三元 32番\\n", "四暗刻 32番\\n",
		"四杠子 8番\\n", "小四喜 8番\\n", "字一色 32番\\n", "绿一色 32番\\n", "大车轮 32番\\n",
		"九莲宝灯 32番\\n", "国士无双 32番\\n", "天和 8番\\n", "地和 8番\\n", "人和\\n",
		"大四喜 64番\\n"
	};

	private String[] yakuDescriptions = {
		"门前清时听牌，宣告立直。立直后不能换牌。",
		"门前清状态下自摸和牌。",
		"立直后一巡内和牌。",
		"开杠后摸岭上牌和牌。",
		"摸到最后一张牌自摸和牌。",
		"以最后一张打出的牌和牌。",
		"和对手加杠的那张牌。",
		"自风或中、发、白的刻子，每副1番。",
		"两副完全相同的顺子。",
		"只有一副雀头，其余都是顺子。",
		"全部由二至八的数牌组成，没有幺九牌和字牌。",
		"每副面子和雀头都带幺九牌或字牌。门前清2番，副露1番。",
		"同一花色的123、456、789三副顺子。门前清2番，副露1番。",
		"三种花色各有一副数字相同的顺子。门前清2番，副露1番。",
		"手中每有一张与翻开的宝牌相同的牌，加1番。",
		"第一次打牌时就宣告立直。",
		"三副暗刻。",
		"全部由刻子和一副雀头组成。",
		"七个不同的对子。",
		"每副面子和雀头都带幺九数牌，没有字牌。门前清3番，副露2番。",
		"只有一种花色的数牌加字牌。",
		"三副杠子。",
		"两组两副相同的顺子，必须门前清。",
		"三种花色各有一副数字相同的刻子。",
		"中、发、白中两副刻子加一副雀头。",
		"全部由幺九牌和字牌组成。",
		"全部由同一花色的数牌组成。门前清6番，副露5番。",
		"全部由一和九的数牌刻子组成。",
		"中、发、白三副刻子。",
		"四副暗刻。",
		"四副杠子。",
		"东南西北中三副刻子加一副雀头。",
		"全部由字牌组成。",
		"只用二、三、四、六、八条和发组成。",
		"同一花色二至八的七个对子。",
		"同一花色1112345678999再加任意一张同花色牌。",
		"十三种幺九牌各一张，再加其中任意一张。",
		"第一次摸牌就自摸和牌。",
		"立直后第一次摸牌前和牌。",
		"第一巡内和对手打出的牌。",
		"东南西北四副刻子。"
	};

	private String[] rankNames = {"第一名", "第二名", "第三名", "第四名", "第五名"};

	// Opponent's lines per dialogue type: 0-3 the player claimed chow, pong, kong or declared
	// ready; 5-8 the opponent did so itself. Type 4 is never used.
	private String[][] dialogues = {
		{"哼，吃得倒挺快！", "吃我的牌？你可别后悔。"},
		{"碰？被你抢先了。", "这张牌你也要碰？"},
		{"杠！你的运气不错嘛。", "开杠了？小心岭上牌。"},
		{"立直？我可不怕你。", "这么早就听牌了？"},
		{"……"},
		{"这张我吃了！", "谢啦，正缺这一张。"},
		{"碰！多谢你的牌。", "这张我碰了！"},
		{"杠！看我的。", "这张我杠了！"},
		{"我听牌了，小心点哦！", "立直！接下来你可要小心了。"}
	};

	public static void ensureInstance() {
		if (instance == null) {
			instance = new TextResources();
		}
	}

	/**
	 * "" for an unknown id.
	 */
	public static String getMessage(int id) {
		ensureInstance();
		return id >= 0 && id < instance.messages.length ? instance.messages[id] : "";
	}

	/**
	 * r1 picks one of the lines for the type; r2 is not needed.
	 */
	public static String getDialogue(int r1, int type, int r2) {
		ensureInstance();
		String[] lines = type >= 0 && type < instance.dialogues.length ? instance.dialogues[type] : instance.dialogues[4];
		return lines[r1 % lines.length];
	}

	public static String getRankName(int rank) {
		ensureInstance();
		return instance.rankNames[rank];
	}

	public static String getYakuName(int id) {
		ensureInstance();
		return instance.yakuNames[id];
	}

	public static String getYakuDescription(int id) {
		ensureInstance();
		return instance.yakuDescriptions[id];
	}

	public static int getYakuCount() {
		ensureInstance();
		return instance.yakuNames.length;
	}

	/**
	 * The image /<id>.png; null after a printed trace when it can't be read.
	 */
	public static Image loadImage(int id) {
		return ImageTools.loadImage("/" + id + ".png");
	}

	/**
	 * src with its first token replaced by repl, or src itself when token is absent.
	 */
	public static String replaceFirst(String src, String token, String repl) {
		int at = src.indexOf(token);
		if (at < 0) {
			return src;
		}
		return src.substring(0, at) + repl + src.substring(at + token.length());
	}
}
