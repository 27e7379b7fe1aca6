/**
 * The game's texts. Markup where RichTextView draws them: %n% new line, %cN% colour N, %c% default colour;
 * RichTextView.format fills %0%..%5%. Indexes no code reads are "".
 */
public final class Strings {

	/** Party member names [0..3] (member index), [4] member 3 while his identity is hidden (quest 41 state 1),
	 *  [20..78] monsters (id - 200, ids 220..278). */
	public static final String[] names = {
		"Lâm Phong", "Tuyết Nhi", "Tiểu Hổ", "Mộ Dung Vũ", "Hắc Y Nhân",
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		// 220..229
		"Thỏ Rừng", "Chuột Đồng", "Rắn Cỏ", "Nấm Độc", "Ong Rừng", "Lợn Rừng", "Quạ Đen", "Sói Xám", "Khỉ Núi", "Dơi Hang",
		// 230..239
		"Nhện Hang", "Bọ Cạp", "Yêu Hồ", "Rết Độc", "Mộc Yêu", "Thạch Quái", "Hỏa Xà", "Rết Chúa", "Cương Thi", "Hắc Cương Thi",
		// 240..249
		"Quỷ Lửa", "Sói Đen", "Hồ Ly Tinh", "Thụ Yêu", "Hồ Vương", "Xác Ướp", "Quỷ Đầu Lâu", "Quỷ Băng", "Sói Bạc", "Thủy Quái",
		// 250..259
		"Ma Trơi", "Cá Sấu Yêu", "Ma Ảnh", "Quỷ Nước", "U Hồn", "Long Quy", "Thiết Giáp Trùng", "Phong Yêu", "Nham Thạch Quái", "Kiếm Linh",
		// 260..269 (268, 269 bosses)
		"Cự Thạch Nhân", "Oan Hồn", "Lệ Quỷ", "Hắc Kỵ Sĩ", "Ma Tướng", "Ma Binh", "Quỷ Hỏa Ngục", "Sói Ma", "Cửu Vĩ Hồ", "Hỏa Kỳ Lân",
		// 270..278 (bosses, 278 the last)
		"Thụ Yêu Vương", "Huyền Vũ", "Hắc Long", "Viêm Ma", "Lôi Thần Thú", "Kiếm Ma", "Băng Hậu", "Ma Tôn", "Ma Vương"
	};

	/** Item names by base id 0..93 (upgraded items show "+rank" and the base name). */
	public static final String[] itemNames = {
		// 0..5 member 0's swords
		"Kiếm Gỗ", "Kiếm Sắt", "Kiếm Thép", "Thanh Cương Kiếm", "Long Tuyền Kiếm", "Thất Tinh Kiếm",
		// 6..11 member 3's sabres
		"Đao Sắt", "Đao Thép", "Trảm Mã Đao", "Hổ Phách Đao", "Huyết Ẩm Đao", "Quỷ Đầu Đao",
		// 12..17 member 1's staffs
		"Gậy Gỗ", "Gậy Trúc", "Ngọc Trượng", "Phỉ Thúy Trượng", "Băng Tâm Trượng", "Thiên Linh Trượng",
		// 18..23 member 2's bows
		"Cung Gỗ", "Cung Sừng", "Cung Thép", "Liệt Phong Cung", "Xạ Nhật Cung", "Thần Tí Cung",
		// 24..28 special weapons (24, 26 member 0; 25 member 3; 28 member 1)
		"Hiên Viên Kiếm", "Yển Nguyệt Đao", "Thanh Phong Kiếm", "Đoạn Kiếm", "Thiên Tiên Trượng",
		// 29..34 helmets (slot 1)
		"Mũ Vải", "Mũ Da", "Mũ Sắt", "Mũ Thép", "Kim Quan", "Tử Kim Quan",
		// 35..40 accessories (slot 5)
		"Vòng Gỗ", "Vòng Bạc", "Bích Ngọc", "Hộ Thân Phù", "Linh Châu", "Long Châu",
		// 41..46 armour (slot 2)
		"Áo Vải", "Áo Da", "Giáp Xích", "Giáp Thép", "Long Lân Giáp", "Kim Ti Giáp",
		// 47..52 gloves (slot 3)
		"Găng Vải", "Găng Da", "Hộ Uyển Sắt", "Hộ Uyển Thép", "Hổ Trảo", "Long Trảo Thủ",
		// 53..58 boots (slot 4)
		"Giày Vải", "Giày Da", "Ủng Sắt", "Ủng Thép", "Phi Vân Hài", "Truy Phong Hài",
		// 59..62 HP, 63..66 MP, 67..69 HP+MP, 70..72 revive
		"Kim Sang Dược", "Bách Thảo Đan", "Đại Hoàn Đan", "Cửu Chuyển Đan",
		"Thanh Tâm Tán", "Ngưng Thần Đan", "Bồi Nguyên Đan", "Tử Kim Đan",
		"Song Linh Đan", "Thiên Hương Đan", "Tiên Đào",
		"Hoàn Hồn Đan", "Phục Sinh Đan", "Tái Sinh Thần Đan",
		// 73..78 herbs from chests, 79..81 forging crystals
		"Nhân Sâm", "Linh Chi", "Tuyết Liên", "Hà Thủ Ô", "Trùng Thảo", "Ngọc Lộ",
		"Thiết Tinh", "Ngân Tinh", "Kim Tinh",
		// 82..93 quest items (bracketed: the code appends counters and "Kết thúc" to them)
		"[Yêu Đan]", "[Đuôi Hồ Vương]", "[Vảy Cá Yêu]", "[Mai Long Quy]", "[Mảnh Kiếm]", "[Kiếm Hồn]",
		"[Chân Rết]", "[Độc Nang]", "[Tơ Nhện]", "[Lông Khỉ]", "[Thư Tín]", "[Ngọc Bội Cổ]"
	};

	/** Item descriptions by base id 0..93 (the panels add the required level and stats after them). */
	public static final String[] itemDescriptions = {
		"Kiếm gỗ để luyện tập.", "Kiếm sắt thường, khá bền.", "Kiếm thép sắc bén.",
		"Kiếm thép tinh luyện.", "Danh kiếm rèn từ suối Long Tuyền.", "Kiếm khắc bảy ngôi sao.",
		"Đao sắt nặng tay.", "Đao thép sắc lẹm.", "Đao lớn chém được cả ngựa.",
		"Đao nạm hổ phách, chém sắt như bùn.", "Ma đao khát máu.", "Đao quỷ đầu đầy sát khí.",
		"Gậy gỗ đơn sơ.", "Gậy trúc nhẹ, dễ truyền pháp lực.", "Trượng nạm ngọc.",
		"Trượng phỉ thúy tụ linh khí.", "Trượng băng tâm lạnh buốt.", "Trượng thiên linh, pháp lực vô biên.",
		"Cung gỗ đơn giản.", "Cung làm từ sừng thú.", "Cung thép bắn xa.",
		"Cung nhanh như gió.", "Cung thần từng bắn rơi mặt trời.", "Thần cung, tên bay không trượt.",
		"Thần kiếm, khắc tinh của Ma tộc.", "Bảo đao hình trăng khuyết.", "Bảo kiếm sư phụ trao lại.",
		"Thanh kiếm cổ đã gãy.", "Trượng của tiên nữ, pháp lực cực mạnh.",
		"Mũ vải mỏng.", "Mũ da thuộc.", "Mũ sắt che đầu.", "Mũ thép chắc chắn.", "Mũ vàng quý phái.", "Mũ tử kim hộ thân.",
		"Vòng gỗ hộ mệnh.", "Vòng bạc sáng bóng.", "Ngọc bích tụ khí.", "Bùa hộ thân.", "Châu báu chứa linh lực.", "Ngọc rồng huyền thoại.",
		"Áo vải thô.", "Áo da dày.", "Giáp xích sắt.", "Giáp thép dày.", "Giáp vảy rồng.", "Giáp dệt tơ vàng.",
		"Găng tay vải.", "Găng tay da.", "Hộ uyển bằng sắt.", "Hộ uyển bằng thép.", "Găng vuốt hổ.", "Găng vuốt rồng.",
		"Giày vải.", "Giày da.", "Ủng sắt.", "Ủng thép.", "Giày bước trên mây.", "Giày đuổi kịp gió.",
		"Hồi một ít HP.", "Hồi HP vừa phải.", "Hồi nhiều HP.", "Hồi rất nhiều HP.",
		"Hồi một ít MP.", "Hồi MP vừa phải.", "Hồi nhiều MP.", "Hồi rất nhiều MP.",
		"Hồi một ít HP và MP.", "Hồi nhiều HP và MP.", "Hồi rất nhiều HP và MP.",
		"Hồi sinh đồng đội, chỉ dùng trong trận.", "Hồi sinh đồng đội với nhiều HP, chỉ dùng trong trận.",
		"Hồi sinh đồng đội với đầy HP, chỉ dùng trong trận.",
		"Dược liệu quý, bán được giá.", "Nấm linh chi ngàn năm.", "Hoa sen trên núi tuyết.",
		"Rễ thuốc bổ khí huyết.", "Dược liệu hiếm trên núi cao.", "Sương ngọc đọng lúc bình minh.",
		"Tinh thạch sắt, dùng để rèn trang bị.", "Tinh thạch bạc, dùng để rèn trang bị.", "Tinh thạch vàng, dùng để rèn trang bị.",
		"Nội đan của yêu quái.", "Đuôi của Hồ Vương.", "Vảy của thủy quái.", "Mai rùa Long Quy.",
		"Mảnh vỡ của kiếm linh.", "Linh hồn của kiếm linh.", "Chân của rết độc.", "Túi độc của rết chúa.",
		"Tơ nhện hang bền chắc.", "Lông khỉ núi mềm mượt.", "Lá thư cần chuyển đi.", "Ngọc bội cổ xưa."
	};

	/** Skill names by skill id 0..30 (leading space: they follow "lv2" and " sử dụng"). 0..5 member 0's line,
	 *  6..10 member 3's, 11..16 member 1's, 17..19 member 2's, 20..24 ultimates, 25..27 HP heals, 28..30 MP heals. */
	public static final String[] skillNames = {
		" Kiếm Khí", " Phi Kiếm", " Liên Hoàn Kiếm", " Kiếm Vũ", " Lôi Kiếm", " Vạn Kiếm Quy Tông",
		" Đao Phong", " Cuồng Đao", " Huyết Đao", " Bá Đao", " Phá Thiên Đao",
		" Băng Tiễn", " Hỏa Cầu", " Lôi Chú", " Băng Phong", " Hỏa Vũ", " Thiên Lôi",
		" Liên Tiễn", " Độc Tiễn", " Tiễn Vũ",
		" Thiên Kiếm Quyết", " Tu La Đao", " Bách Bộ Xuyên Dương", " Thần Tiễn Phá Không", " Cửu Thiên Huyền Băng",
		" Trị Thương", " Hồi Xuân Thuật", " Đại Hồi Xuân",
		" Tĩnh Tâm", " Ngưng Thần", " Hồi Nguyên Thuật"
	};

	/** Skill descriptions by skill id (battle shows them for the heals, ids 25..30). */
	public static final String[] skillDescs = {
		"Phóng kiếm khí chém kẻ địch.", "Phi kiếm đánh địch từ xa.", "Chém liên tiếp nhiều nhát.",
		"Mưa kiếm trút xuống kẻ địch.", "Kiếm mang sấm sét giáng xuống.", "Vạn thanh kiếm cùng tấn công.",
		"Chém ra luồng đao phong.", "Múa đao điên cuồng.", "Đao nhuốm máu, sát thương lớn.",
		"Một đao bá đạo chấn động.", "Đao khí phá trời.",
		"Bắn tên băng vào kẻ địch.", "Ném cầu lửa vào kẻ địch.", "Niệm chú gọi sét.",
		"Bão băng phủ kín chiến trường.", "Mưa lửa trút xuống kẻ địch.", "Thiên lôi giáng xuống.",
		"Bắn liên tiếp nhiều mũi tên.", "Bắn tên tẩm độc.", "Mưa tên trút xuống kẻ địch.",
		"Tuyệt kỹ kiếm pháp tối thượng.", "Tuyệt kỹ đao pháp Tu La.", "Mũi tên xuyên trăm bước.",
		"Thần tiễn phá tan hư không.", "Băng giá chín tầng trời.",
		"Hồi phục HP.", "Hồi phục nhiều HP.", "Hồi phục rất nhiều HP.",
		"Hồi phục MP.", "Hồi phục nhiều MP.", "Hồi phục rất nhiều MP."
	};

	/** Monster skill names (leading space, they follow " sử dụng"); BattleScene.monsterSkillName picks them by monster. */
	public static final String[] monsterSkills = {
		" Âm Phong", " Quỷ Hỏa", " Đoạt Hồn", " Trọng Kích", " Hắc Ám Trảm", " Vuốt Sắc", " Sói Tru",
		" Mê Hồn", " Dây Leo Trói", " Nọc Độc", " Đá Lở", " Phun Lửa", " Thủy Tiễn", " Sóng Dữ", " Hồng Thủy",
		" Hồ Hỏa", " Cửu Vĩ Loạn Vũ", " Quỷ Trảo", " Địa Ngục Hỏa", " Giáp Công", " Cuồng Phong", " Kiếm Khí Ma",
		" Hỏa Diễm", " Liệt Hỏa Thiêu Thiên", " Rễ Độc", " Vạn Mộc Triền", " Long Trảo", " Hắc Long Tức",
		" Lôi Trảo", " Thiên Lôi Giáng", " Băng Trùy", " Băng Phong Vạn Lý", " Ma Chưởng", " Lôi Đình Vạn Quân",
		" Hàn Băng Địa Ngục", " Hỏa Long Diệt Thế"
	};

	/** Quest names by id - 50 ([0..64] quests 50..114, bracketed: the code appends counters and "Kết thúc"),
	 *  [65..69] the NPC services 115 exp bonus, 116 buy, 117 sell, 118 forge, 119 inn. */
	public static final String[] questNames = {
		"[Thư sư phụ]", "[Trừ yêu rừng]", "[Gửi thư]", "[Thu tơ nhện]", "[Lông khỉ núi]",
		"[Diệt rết độc]", "[Thu yêu đan]", "[Tìm người]", "[Chuyển hàng]", "[Đuôi Hồ Vương]",
		"[Hỏi đường]", "[Thủy quái]", "[Báo tin]", "[Thăm bạn cũ]", "[Lời cảm ơn]",
		"[Kiếm linh]", "[Tìm thuốc]", "[Đưa cơm]", "[Truyền tin]", "[Trưởng làng nhờ]",
		"[Nỗi lo bà lão]", "[Thợ săn bị thương]", "[Đứa trẻ lạc]", "[Thợ rèn cần giúp]", "[Lữ khách]",
		"[Món nợ cũ]", "[Người bán rong]", "[Ông lão câu cá]", "[Nhà sư]", "[Cô gái hái thuốc]",
		"[Lính gác]", "[Tiểu nhị]", "[Thầy lang]", "[Kẻ trộm]", "[Đạo sĩ]",
		"[Thương nhân]", "[Học trò]", "[Người đưa thư]", "[Bà chủ quán]", "[Kiếm khách]",
		"[Nông dân]", "[Ngư dân]", "[Tiều phu]", "[Thợ mỏ]", "[Quan phủ]",
		"[Hiệp nữ]", "[Lão ăn mày]", "[Cô bé bán hoa]", "[Người mẹ]", "[Chàng thư sinh]",
		"[Võ sư]", "[Tướng quân]", "[Tiên ông]", "[Sơn tặc hối cải]", "[Bóng ma]",
		"[Mảnh giấy lạ]", "[Ngôi mộ cổ]", "[Giếng cạn]", "[Cây cổ thụ]", "[Đền hoang]",
		"[Kho báu]", "[Lời nguyền]", "[Ngọc bội]", "[Thử thách]", "[Hồi ức]",
		"Nhận kinh nghiệm", "Mua đồ", "Bán đồ", "Rèn đồ", "Nghỉ trọ"
	};

	/** Place names: [0..6] the world-map points (GameScreen bigMapCursorIndex: 0 map 2, 1 maps 7-10, 2 map 12,
	 *  3 map 16, 4 maps 17-19, 5 maps 19-22, 6 maps 22-24), [7..10] dungeons, [11..15] floor suffixes appended to
	 *  the title of maps 101/104/107, 102/105/108, 103/106/109, 111-118 and 110. Save slots show [Checksum.placeIndex]. */
	public static final String[] mapNames = {
		"Làng Vân Sơn", "Rừng Trúc", "Lạc Dương", "Hắc Phong Sơn", "Hồ Bích Thủy", "Kinh Thành", "Ma Vực",
		"Hang Gió", "Động Băng", "Tháp Cổ", "Ma Cung",
		" Tầng 1", " Tầng 2", " Tầng 3", " Tầng sâu", " Đáy"
	};

	/** Battle message parts, joined with names and numbers by BattleScene. */
	public static final String[] battleTexts = {
		" tấn công ", " chịu sát thương ", " đã bị tiêu diệt!", " đã né tránh!", " đã gục ngã!",
		"Trượt!", " sử dụng", " hồi phục HP ", " hồi phục MP ", "(phần trăm): ",
		" dùng ", "Bỏ chạy thành công!", "Không thể bỏ chạy!", " lên cấp ", "Nhận được vàng:",
		"Nhận được vật phẩm:", "Nhận được trang bị:", "Nhận được bảo vật:", "Phần thưởng thêm:", "Không có ai cần hồi sinh.",
		"", "Chưa học kỹ năng nào.", " có kỹ năng tiến bộ:", "", "Không đủ nội lực!",
		"Học được kỹ năng mới:"
	};

	/** Battle commands (the length is the number of commands): super attack, attack, skill, item, flee, shop. */
	public static final String[] menuTexts = {
		"Tuyệt chiêu: tung ra đòn đánh mạnh nhất.",
		"Tấn công: đánh thường một kẻ địch.",
		"Kỹ năng: dùng nội lực thi triển chiêu thức.",
		"Vật phẩm: dùng thuốc trong túi đồ.",
		"Bỏ chạy: thoát khỏi trận đấu.",
		"Cửa hàng: mua vật phẩm ngay trong trận."
	};

	/** Battle tutorial (map 3), one page per command as menuTexts, [6] the end. */
	public static final String[] tutorialTexts = {
		"Đây là Tuyệt chiêu, đòn đánh mạnh nhất. Nhấn phím 5 để thử!",
		"Tấn công: chọn mục tiêu bằng phím lên/xuống rồi nhấn 5.",
		"Kỹ năng: tiêu hao nội lực để thi triển chiêu thức mạnh.",
		"Vật phẩm: dùng thuốc hồi HP, MP ngay trong trận.",
		"Bỏ chạy: thoát khỏi trận đấu, không phải lúc nào cũng được. Nhấn 5 để tiếp.",
		"Cửa hàng: mua thuốc ngay trong trận. Nhấn 5 để tiếp.",
		"Hướng dẫn kết thúc. Nhấn 5 rồi tự mình chiến đấu nhé!"
	};

	/** Tips shown while a battle loads / after it ends. */
	public static final String[] battleTips = {
		"Mẹo: kỹ năng càng dùng nhiều càng lên cấp.",
		"Mẹo: thiếu nội lực thì không thể dùng kỹ năng.",
		"Mẹo: thuốc hồi sinh chỉ dùng được trong trận.",
		"Mẹo: nghỉ trọ để hồi phục toàn bộ HP và MP."
	};
	public static final String[] endTips = {
		"Đừng quên lưu game thường xuyên!",
		"Hãy ghé cửa hàng để mua trang bị mới.",
		"Hoàn thành nhiệm vụ để nhận thêm vàng và kinh nghiệm.",
		"Trang bị rèn đến +5, +7, +10 sẽ mạnh thêm."
	};

	/** Menu and battle messages: [2] empty list, [5] super attack offer, [10] purchase done, [11] defeat choice,
	 *  [19] revive items outside battle, [21], [22] HP, MP before a value. */
	public static final String[] messages = {
		"", "", "Trống", "", "", "Mua Tuyệt chiêu: đòn đánh mạnh nhất lên kẻ địch?",
		"", "", "", "", "Giao dịch hoàn tất.", "Cả đội đã gục ngã!%n%Hồi sinh toàn đội?",
		"", "", "", "", "", "", "", "Chỉ dùng được trong trận.", "", "HP: ", "MP: "
	};

	/** GameScreen story messages (script -10) and the auto-loot counter suffix [2]. */
	public static final String[] texts = {
		" gia nhập đội!",
		"Thanh Phong Kiếm bị cướp mất!%n%Lâm Phong đành dùng Kiếm Gỗ.",
		"%n%Lượt miễn phí còn: ",
		"3 lượt Tự nhặt đồ miễn phí (phím #).",
		" rời khỏi đội.",
		"Phong ấn thứ nhất đã bị phá vỡ!",
		"Ma khí bao trùm khắp nơi...",
		"Lệnh bài Vân Sơn",
		"Cánh cổng cổ xưa đã mở ra.",
		"Một lối đi bí mật hiện ra!",
		"Bản đồ thế giới",
		"Nhận được %c1%Hiên Viên Kiếm%c%!",
		"Lâm Phong lĩnh ngộ tuyệt kỹ%n%%c1%Thiên Kiếm Quyết%c%!",
		"Ma khí đã tan biến khỏi vùng này.",
		"lời chúc phúc của trưởng làng.",
		"Ngọn lửa thiêng đã được thắp lại.",
		"Phong ấn cuối cùng đã được bảo vệ!"
	};

	/** [0] "obtained", [1] + quest name + [7] accepted / [3] completed / [4] given up; [2] empty slot (menu);
	 *  [5], [6] auto-loot off / on. */
	public static final String[] labels = {
		"Nhận được: ", "Nhiệm vụ ", "Trống", " đã hoàn thành!", " đã bị hủy.", "# Tự nhặt: Tắt", "# Tự nhặt: Bật",
		" đã được nhận."
	};

	/** GameScreen messages; [1], [2] the yes/no prompts GameScreen.menuChoice 1 (inn) and 2 (auto-loot). */
	public static final String[] msgTexts = {
		"", "Nghỉ trọ 500 vàng để hồi phục toàn bộ HP và MP?", "Bật Tự nhặt đồ?", "", "", "", "", "", "", "", "", "", "",
		" lên cấp! Cấp:", "Nhận được vàng: ", "", "", "Nhận được vật phẩm:", "Phần thưởng thêm:", "",
		"Cả đội nhận thêm kinh nghiệm:", "", "", "Không nhặt được gì."
	};

	/** GameScreen prompts: [0] buy auto-loot, [1] toll, [3] purchase, [7] toll paid. */
	public static final String[] prompts = {
		"Đã hết lượt Tự nhặt đồ.%n%Mở cửa hàng tiện ích?",
		"Phải nộp 80000 vàng mới được đi qua. Đồng ý?",
		"",
		"Bạn có muốn mua ngay không?",
		"", "", "",
		"Đã nộp 80000 vàng. Mời qua!"
	};

	/** Yes/no rows (GameScreen.optionTable - 1): [2] yes, [3] no, [4] revive, [5] give up. */
	public static final String[] menuRows = { "", "", "Đồng ý", "Hủy bỏ", "Hồi sinh", "Bỏ cuộc" };

	/** Conversation lines, picked by index by Checksum.conversations and by Canvas2's purchase results.
	 *  [0..19]: short replies usable anywhere, except [6], [8], [9], [10] = purchase results (Canvas2:
	 *  story unlocked, auto-loot, discount, gold). [20..29] greetings and village talk, [30..37] hints to
	 *  buy/sell/rest/forge, [38..45] quest requests and thanks, [46..59] the heroes' story (46-48 Lâm Phong,
	 *  49-50 Tuyết Nhi, 51 Tiểu Hổ, 52 Hắc Y Nhân, 53 Mộ Dung Vũ, 54-59 the party), [60..64] boss taunts
	 *  (64 a boss's defeat), [65..69] ending. */
	public static final String[] dialogLines = {
		"...", "Hả?", "Được rồi!", "Cảm ơn nhiều!", "Đi thôi!", "Cẩn thận đấy!",
		"Cốt truyện đã được mở khóa. Hãy tiếp tục hành trình!",
		"Chuyện gì vậy?",
		"Đã có Tự nhặt đồ! Nhấn phím # trên bản đồ để bật hoặc tắt.",
		"Đã kích hoạt giảm giá! Mọi cửa hàng chỉ lấy 40% giá.",
		"Nhận được 200000 vàng!",
		"Ta hiểu rồi.", "Không thể nào!", "Hừ!", "Ngươi là ai?", "Tạm biệt!", "Xin chào!",
		"Hãy giúp ta với!", "Ta sẽ không thua đâu!", "Ha ha!",
		// 20..29 greetings, village talk
		"Chào cậu trai trẻ! Hôm nay trời đẹp quá.",
		"Làng Vân Sơn tuy nhỏ nhưng rất yên bình.",
		"Dạo này quái vật xuất hiện ngày càng nhiều...",
		"Nghe nói trong rừng trúc có yêu hồ ẩn nấp.",
		"Con gái ta đi hái thuốc mãi chưa về, ta lo quá.",
		"Ngày xưa ta cũng từng là kiếm khách đấy!",
		"Đường lên núi rất hiểm trở, nhớ mang đủ thuốc.",
		"Kinh thành đông vui lắm, có dịp cậu nên ghé qua.",
		"Trưởng làng đang tìm cậu đấy.",
		"Đêm qua ta thấy ánh sáng lạ trên đỉnh núi.",
		// 30..37 shops, inn, forge
		"Muốn mua vũ khí, áo giáp? Hãy ghé cửa hàng.",
		"Đồ không dùng nữa có thể bán lấy vàng.",
		"Nghỉ trọ chỉ 500 vàng, hồi phục toàn bộ HP và MP.",
		"Mang trang bị và tinh thạch đến thợ rèn để cường hóa.",
		"Trang bị càng rèn nhiều lần càng mạnh.",
		"Thuốc hồi HP, MP nên luôn mang theo bên mình.",
		"Trước khi vào hang động, hãy lưu game cẩn thận.",
		"Rương báu có thể chứa vàng và tinh thạch quý.",
		// 38..45 quests
		"Ta có việc muốn nhờ, cậu giúp ta được không?",
		"Hãy diệt lũ quái vật đang quấy phá ngoài làng.",
		"Nhờ cậu thu thập vài món đồ giúp ta.",
		"Xong việc nhớ quay lại đây nhận thưởng nhé.",
		"Cảm ơn cậu! Đây là chút lòng thành.",
		"Cậu chưa làm xong việc ta nhờ sao?",
		"Hãy xem nhật ký nhiệm vụ trong menu.",
		"Người có dấu hiệu trên đầu đang cần giúp đỡ.",
		// 46..59 the heroes' story
		"Ta là Lâm Phong, đệ tử của Vân Sơn kiếm phái.",
		"Sư phụ dặn ta phải bảo vệ các phong ấn.",
		"Ma khí ngày càng dày đặc, phong ấn sắp vỡ rồi!",
		"Ta là Tuyết Nhi, để ta đi cùng huynh.",
		"Phép băng của ta sẽ giúp được huynh.",
		"Tiểu Hổ ta bắn cung trăm phát trăm trúng!",
		"Đừng hỏi ta là ai. Ta chỉ giúp các ngươi lần này.",
		"Ta là Mộ Dung Vũ. Mối thù với Ma tộc, ta phải tự tay báo.",
		"Bốn phong ấn canh giữ đất này, không được để mất cái nào.",
		"Phải tìm được Hiên Viên Kiếm mới mong thắng Ma Vương.",
		"Mọi người cùng cố gắng lên!",
		"Dù khó khăn đến đâu, chúng ta cũng không bỏ cuộc.",
		"Con đường phía trước đầy nguy hiểm.",
		"Ma Cung ở ngay phía trước rồi!",
		// 60..64 bosses
		"Lũ sâu kiến, dám đến đây nộp mạng sao?",
		"Ha ha ha! Phong ấn đã vỡ, không ai cản được ta!",
		"Ngươi không phải đối thủ của ta!",
		"Hãy nếm thử sức mạnh của Ma tộc!",
		"Không thể nào... ta lại thua bọn nhãi ranh...",
		// 65..69 ending
		"Ma Vương đã bị tiêu diệt, thiên hạ thái bình!",
		"Cảm ơn các vị anh hùng đã cứu thế giới.",
		"Hành trình đã kết thúc, nhưng câu chuyện sẽ còn mãi.",
		"Chúng ta về làng thôi, mọi người đang chờ.",
		"Hẹn gặp lại!"
	};

	/** Save menu (Canvas2 -11): [0] save, [1] load, [2] delete, [3] cancel, [4..6] their questions, [7] saving,
	 *  [8] loading. */
	public static final String[] menuLabels = {
		"Lưu", "Tải", "Xóa", "Hủy", "Lưu game vào ô này?", "Tải ô lưu này?", "Xóa ô lưu này?", "Đang lưu...",
		"Đang tải..."
	};

	/** New game introduction pages. */
	public static final String[] introLines = {
		"Ngàn năm trước, Ma Vương bị các bậc tiền bối phong ấn dưới lòng đất.%n%"
			+ "Nay phong ấn dần suy yếu, ma khí lan tràn, quái vật khắp nơi nổi dậy...",
		"Tại làng Vân Sơn, kiếm khách trẻ Lâm Phong nhận di mệnh của sư phụ: bảo vệ các phong ấn, "
			+ "ngăn Ma Vương trở lại.%n%Hành trình bắt đầu từ đây!"
	};

	/** Title menu entries (drawn as pictures; the length sizes the menu). */
	public static final String[] menuEntries = { "Tiếp tục", "Trò chơi mới", "Âm thanh", "Hướng dẫn", "Giới thiệu", "Thoát" };

	/** [0..3] the charge-point shop rows (GameMenuScreen state 11: story, auto-loot, discount, gold), [4], [5]
	 *  the points bought in battle, [6] that shop's caption. */
	public static final String[] titles = {
		"Mở cốt truyện", "Tự nhặt đồ", "Giảm giá", "Mua vàng", "Tuyệt chiêu", "Hồi sinh", "Tiện ích"
	};

	/** In-game menu tabs, states 1..6 (the length is the tab count). */
	public static final String[] tabLabels = { "Trạng thái", "Trang bị", "Vật phẩm", "Nhiệm vụ", "Kỹ năng", "Hệ thống" };

	/** Item menu categories: weapons, 29 helmets, 41 armour, 47 gloves, 53 boots, 35 accessories, potions, others. */
	public static final String[] categoryNames = { "Vũ khí", "Mũ", "Áo giáp", "Găng tay", "Giày", "Trang sức", "Thuốc", "Khác" };

	/** [2] empty row / no entry. */
	public static final String[] common = { "", "", "Trống" };

	/** Forging: [0], [1] the two slots' placeholders, [2] the start row, [9] + gold + [3] question / + [8] too poor,
	 *  [4] a slot empty, [5] done, [7] not fusable, [10] at +10. */
	public static final String[] fusionTexts = {
		"Chọn trang bị", "Chọn tinh thạch", "Rèn", "G. Rèn ngay?", "Hãy chọn trang bị và tinh thạch.",
		"Rèn thành công!", "", "Không thể rèn hai món này.", "G. Không đủ vàng!", "Phí rèn: ", "Trang bị đã đạt +10."
	};

	/** Skill panel: [1] single / [2] all + [3] HP / [4] MP heal, [5] power, [6] all / [7] one enemy. */
	public static final String[] skillTexts = { "", "Một người", "Cả đội", " hồi HP:", " hồi MP:", "Uy lực:", "Đánh cả nhóm", "Đánh một địch" };

	/** Quest log rows: [1] (empty: the names carry brackets) + quest name + [2] in progress / [3] completed / [4] given up. */
	public static final String[] achievementTexts = { "", "", " (đang làm)", " (xong)", " (đã hủy)" };

	/** Equipment panel labels, as GameMenuScreen.buildItemDescription picks them per family: [5] attack, [6] defence,
	 *  [0] HP, [1] agility, [7] MP, [8] luck; the percent bonus of [5], [1], [6], [0], [7] is [10], [11], [12], [13],
	 *  [14]; [15] level too low, [16] not for this member, [20] required level. */
	public static final String[] itemTexts = {
		"Sinh lực: ", "Nhanh nhẹn: ", "", "", "", "Tấn công: ", "Phòng thủ: ", "Nội lực: ", "May mắn: ", "",
		"Tấn công +", "Nhanh nhẹn +", "Phòng thủ +", "Sinh lực +", "Nội lực +",
		"Chưa đủ cấp để trang bị.", "Nhân vật này không dùng được.", "", "", "", "Cấp yêu cầu: "
	};

	/** Charge-point shop: [0] auto-loot, [2] gold, [3] story, [4] discount offers; [6] story, [8] auto-loot,
	 *  [9] discount already bought. */
	public static final String[] modeMessages = {
		"Tự nhặt đồ: nhấn # trên bản đồ để nhặt vàng từ quái. Mua?",
		"",
		"Mua 200000 vàng?",
		"Mở khóa toàn bộ cốt truyện?",
		"Giảm giá 60% ở mọi cửa hàng. Mua?",
		"",
		"Cốt truyện đã được mở khóa rồi.",
		"",
		"Bạn đã có Tự nhặt đồ rồi.",
		"Bạn đã có giảm giá rồi."
	};

	/** Score page: [0] RichTextView.format template (total, story, quests, forging, levels, base points),
	 *  [1] how the score is counted. */
	public static final String[] scoreTexts = {
		"%c0%Tổng điểm: %0%%c%%n%Cốt truyện: %1%%n%Nhiệm vụ: %2%%n%Rèn trang bị: %3%%n%Cấp nhân vật: %4%%n%Điểm cơ bản: %5%",
		"Cách tính điểm:%n%- Mỗi mốc cốt truyện: 300%n%- Mỗi nhiệm vụ: 100%n%- Mỗi lần rèn trang bị đang mặc: 100%n%"
			+ "- Mỗi cấp nhân vật: 10%n%Trái/phải: đổi trang."
	};

	/** System menu (GameMenuScreen state 6): save, load, sound, score, exit. */
	public static final String[] menuItems = { "Lưu game", "Tải game", "Âm thanh", "Điểm số", "Thoát" };

	/** Special shop of NPC 22 (prices Codes.shopPrices): a forged weapon for each member. */
	public static final String[] actNames = { "Thần kiếm", "Thần trượng", "Thần cung", "Thần đao" };
	public static final String[] actDescriptions = {
		"Kiếm đã rèn sẵn cho Lâm Phong.", "Trượng đã rèn sẵn cho Tuyết Nhi.", "Cung đã rèn sẵn cho Tiểu Hổ.",
		"Đao đã rèn sẵn cho Mộ Dung Vũ."
	};

	/** Special shop of NPC 21 (prices Codes.altShopPrices; GameMenuScreen may hide the last row). */
	public static final String[] targetNames = { "Mũ rèn sẵn", "Áo rèn sẵn", "Găng rèn sẵn", "Giày rèn sẵn", "Trang sức rèn sẵn" };
	public static final String[] targetDescriptions = {
		"Mũ đã được rèn, bền chắc hơn.", "Áo giáp đã được rèn, bền chắc hơn.", "Găng tay đã được rèn, mạnh hơn.",
		"Giày đã được rèn, nhẹ nhàng hơn.", "Trang sức đã được rèn, linh lực dồi dào."
	};
}
