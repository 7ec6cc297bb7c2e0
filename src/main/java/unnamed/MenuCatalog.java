/*
 * Builds the game's menus as ItemData2 arrays, one public static builder per menu, with no
 * instance state. A caller picks the builder for the screen it is showing and reads name and kind
 * from each entry, and on some menus category, luck or count as well. Some builders copy their
 * tables unchanged. Others drop entries according to their argument, to InputForm.accountName, or
 * to currentTab, pendingRefresh and hasChanged on the GameState singleton, so their result depends
 * on that state at the moment of the call. Each call creates new ItemData2 objects, so two calls
 * never share entries, though they share the label strings.
 */
package unnamed;

/**
 * Every *_LABELS array pairs by index with an *_ACTIONS array, and the action value becomes
 * ItemData2.kind. Each pair must keep the same length and order. Kind values need not follow index
 * order; HERO_FULL_ACTIONS, for example, starts 0, 11, 12. Builders that filter collect into an
 * ObjectList and copy into an array of exactly the kept size. The others return one entry per
 * label.
 */
public final class MenuCatalog {
	private static final String[] MENU_ENTRY_LABELS=new String[]{"Entrada Rápida","Entre no jogo","Registrar conta","alterar a senha","recuperar Senha","configurações do jogo","Site oficial do jogo","Quem Somos"};
	/**
	 * buildEntryMenu tests these values by kind, not by position: the entry whose mode is 0 is the
	 * one hidden when there is no account name.
	 */
	private static final int[] MENU_ENTRY_MODES=new int[]{0,1,2,10,4,7,9,8};
	private static final String[] HERO_FULL_LABELS=new String[]{"Heroi "," Pet","talento","mochila","Tarefa","Comum","realização","Grêmio","mapa","Loja","ajudar","estabelecer","sair"};
	/**
	 * buildHeroMenu sets luck by these kind values (1 and 2), not by index, so they must keep
	 * pointing at the intended labels if the order changes.
	 */
	private static final int[] HERO_FULL_ACTIONS=new int[]{0,11,12,2,1,3,6,13,7,4,8,5,9};
	private static final String[] MAIL_FULL_LABELS=new String[]{"Ler e-mail","Responder Correio","Escrever uma nova mensagem","Itens Excluídos","Excluir leia o","apagar tudo","voltar"};
	private static final int[] MAIL_FULL_ACTIONS=new int[]{0,1,2,3,4,5,8};
	private static final String[] CHAT_FULL_LABELS=new String[]{"Eu quero falar","logs de chat","em torno de jogadores","Criar uma equipe","deixar a equipe","dissolução da equipe","lista de Relações","lista de discussão","Prêmios recomendado"};
	private static final int[] CHAT_FULL_ACTIONS=new int[]{0,1,2,3,4,5,6,7,8};
	private static final String[] GUILD_FULL_LABELS=new String[]{"associação de Informação","Os membros da guilda","associação dos Negócios Estrangeiros","quadro de avisos"};
	private static final int[] GUILD_FULL_ACTIONS=new int[]{1,2,3,4};
	private static final String[] ANNOUNCE_LABELS=new String[]{"anúncio escrito","voltar ao jogo"};
	private static final int[] ANNOUNCE_ACTIONS=new int[]{1,2};
	private static final String[] SHOP_FULL_LABELS=new String[]{"Loja de ponto de jogo","lojas de ouro","recarga rápida"};
	private static final int[] SHOP_FULL_ACTIONS=new int[]{0,1,2};
	/**
	 * buildMailActionMenu filters these two tables by index i rather than by kind. That only works
	 * because each action here equals its own index, so reordering them changes which label each
	 * filter removes.
	 */
	private static String[] MAIL_ACTION_LABELS=new String[]{"Responder Correio","extrair anexos","Ver anexos","Itens Excluídos","Rejeição mensagem","voltar"};
	private static int[] MAIL_ACTION_ACTIONS=new int[]{0,1,2,3,4,5};
	/**
	 * buildAttachMenu also filters by index (4 and 6). Those positions are the labels hidden when
	 * a mail has no attachments.
	 */
	private static String[] ATTACH_LABELS=new String[]{"enviado imediatamente","Adicionar Anexo","Adicionar pet","Adicione moedas","Remover anexos","modificar o conteúdo","definir o preço","Cancelar envio"};
	private static int[] ATTACH_ACTIONS=new int[]{0,1,2,3,4,5,6,7};
	private static String[] FRIEND_MENU_LABELS=new String[]{"ver","Ver talento","convidado a juntar-se","Candidate-se a equipe","aprender","ataque furtivo","frase secreta","Escreva mensagens","Adicionar amigo","convidado para associação","solicitar a adesão"};
	private static int[] FRIEND_MENU_ACTIONS=new int[]{0,12,1,8,2,3,4,5,6,7,9};
	private static String[] AUTO_LABELS=new String[]{"Automaticamente encontrar o seu caminho","voltar"};
	private static int[] AUTO_ACTIONS=new int[]{10,11};
	
	private static String[] GUILD_PERMISSION_LABELS=new String[]{"ver","frase secreta","Escreva mensagens","Adicionar amigo","convidado a juntar-se","definir permissões","Cancelar a permissão","Partida obrigatório","a renúncia","dissolução da Associação","voltar"};
	private static int[] GUILD_PERMISSION_ACTIONS=new int[]{0,1,2,3,4,5,6,7,8,9,10};
	private static String[] OTHER_PLAYER_LABELS=new String[]{"ver","voltar"};
	private static int[] OTHER_PLAYER_ACTIONS=new int[]{0,10};
	private static String[] SETTINGS_LABELS=new String[]{"Trocar Heroi ","As teclas de atalho","Configurações do Sistema","Quem Somos"};
	private static int[] SETTINGS_ACTIONS=new int[]{4,0,1,3};
	private static String[] FUNCTION_LABELS=new String[]{"iniciar o jogo","Remover uma Função"};
	private static int[] FUNCTION_ACTIONS=new int[]{0,1};
	private static String[] ITEM_FULL_LABELS=new String[]{"falar","frase secreta","Escreva mensagens","Adicionar amigo","ver notícias","Ver anexos","informações do jogador","voltar"};
	private static int[] ITEM_FULL_ACTIONS=new int[]{5,0,6,1,2,3,7,4};
	private static String[] ARMOR_LABELS=new String[]{"equipamento","comparar","voltar"};
	private static int[] ARMOR_ACTIONS=new int[]{2,1,3};
	private static String[] RING_LABELS=new String[]{"ver","vincular"};
	private static int[] RING_ACTIONS=new int[]{0,1};
	private static String[] CRAFT_FULL_LABELS=new String[]{"depósito","recuperar","comprar","Forjamento","encantar","refinando","melhorar","vender","chamadas para comprar","pontos para comprar","consignação","troca","perfurador","mosaico","vincular","Separação","voltar"};
	/**
	 * Kind 3 sits at the last index so that "voltar" comes last in the menu. buildCraftMenu and
	 * buildCraftFilterMenu test kinds here, not indexes.
	 */
	private static byte[] CRAFT_FULL_ACTIONS=new byte[]{0,1,2,4,5,6,7,8,9,10,11,12,13,14,15,16,3};
	private static String[] BUFF_LABELS=new String[]{"adicionar","voltar"};
	private static byte[] BUFF_ACTIONS=new byte[]{0,1};
	private static String[] HELP_LABELS=new String[]{"Ajuda de atendimento ao cliente","instruções de operação","introdução comerciante","jogo básico","jogo Sênior","Propriedades da Função","cultura de jogo"};
	private static byte[] HELP_ACTIONS=new byte[]{6,0,1,2,3,4,5};
	/**
	 * A third array parallel to HELP_LABELS and HELP_ACTIONS. buildHelpMenu copies it into count,
	 * so it must be at least as long as HELP_LABELS.
	 */
	private static int[] HELP_TAGS=new int[]{0,10001,10002,10003,10004,10005,10006};
	private static String[] PRIVATE_MENU_LABELS=new String[]{"ver","vingança","Bloqueio","destravar","frase secreta","Escreva mensagens"};
	private static byte[] PRIVATE_MENU_ACTIONS=new byte[]{0,10,11,12,1,2};
	private static String[] FRIEND_TYPE_LABELS=new String[]{"ver","frase secreta","Escreva mensagens","convidado a juntar-se","Candidate-se a equipe","convidado para associação","amigo","Remover amigo","Retire lista negra","voltar"};
	private static int[] FRIEND_TYPE_ACTIONS=new int[]{0,1,2,3,8,4,5,6,9,7};
	private static String[] BLOCK_MENU_LABELS=new String[]{"ver","Adicionar amigo","excluindo lista","voltar"};
	private static byte[] BLOCK_MENU_ACTIONS=new byte[]{0,13,14,7};
	private static byte[] UNIT_MENU_ACTIONS=new byte[]{1,2,3};
	private static String[] UNIT_MENU_LABELS=new String[]{"detalhes","Detalhes da Associação","voltar"};
	private static byte[] SOCIETY_SETTINGS_ACTIONS=new byte[]{4,0,1,2,3};
	private static String[] SOCIETY_SETTINGS_LABELS=new String[]{"ver","Digite o conjunto de nome de guilda","é neutro","definir Liga","definir inimigo"};
	private static byte[] RESTORE_ACTIONS=new byte[]{0,1,2,3,6};
	private static String[] RESTORE_LABELS=new String[]{"adicionar um pouco","ver","restabelecer","salvar","voltar"};
	private static byte[] SELECT_ACTIONS=new byte[]{0,1};
	private static String[] SELECT_LABELS=new String[]{"selecionar","voltar"};
	private static String[] ENCHANT_LABELS=new String[]{"determinar","voltar"};
	private static byte[] ENCHANT_ACTIONS=new byte[]{4,5};
	private static String[] UPGRADE_LABELS=new String[]{"melhorar","reparar","renascer","voltar"};
	private static byte[] UPGRADE_ACTIONS=new byte[]{1,2,3,4};

	static {
		// Menu tables that are built here but never used
		String[] itemUseLabels=new String[]{"usar","equipamento","usar","comparar","descartar","voltar"};
		int[] itemUseActions=new int[]{1,5,6,8,2,7};
		String[] weaponLabels=new String[]{"ver","jogar"};
		int[] weaponActions=new int[]{0,1};
		String[] gradeLabels=new String[]{"inteiro","jóia"," Pet","arma","capacete","colar","acessórios","ombros","roupa","cinto","calças","pulso","anel","luvas","botas"};
		int[] gradeActions=new int[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14};
		String[] bookLabels=new String[]{"papel com","Magia animal de estimação com","voltar"};
		byte[] bookActions=new byte[]{0,2,1};
		String[] itemLvLabels=new String[]{"A resistência fatal da resistência a resistência mortal fatal a resistência resistência mortal mortal","Resistência ao golpe","resistência silenciosa","Confusão sexual se envolver em","Resistência do corpo fixo"};
		byte[] itemLvActions=new byte[]{1,2,3,4,5};
	}


	/**
	 * Gives 8 entries when InputForm.accountName is non-empty and 7 otherwise, because mode 0 is
	 * then skipped. Any exception thrown while building makes the method return null instead of an
	 * array, so callers must handle a null result.
	 */
	public static final ItemData2[] buildEntryMenu(){
		try {
			ObjectList localItemList = new ObjectList();
			for (int i = 0; i < MENU_ENTRY_LABELS.length; i++) {
				// The null test runs first so that equals("") is never called on a null account
				// name.
				if ((MENU_ENTRY_MODES[i] == 0) && (
								(InputForm.accountName == null) || (InputForm.accountName.equals(""))))
									continue;

                ItemData2 localObject = new ItemData2();
                localObject.name = MENU_ENTRY_LABELS[i];
                localObject.kind = MENU_ENTRY_MODES[i];

                localItemList.add(localObject);
            }
            ItemData2[] menu = new ItemData2[localItemList.size()];
            localItemList.copyInto(menu);
            return menu;
        } catch (Exception localException) {
        }
        return null;
    }


	/**
	 * Returns all 13 entries with category 1. Only kinds 1 and 2 get a luck value (51 and 55), and
	 * every other entry keeps whatever default ItemData2 gives it.
	 */
	public static final ItemData2[] buildHeroMenu(int paramInt){
		ItemData2[] menu = new ItemData2[HERO_FULL_LABELS.length];
		for (int i = 0; i < HERO_FULL_LABELS.length; i++) {
			ItemData2 localObject = new ItemData2();
            localObject.name = HERO_FULL_LABELS[i];
            localObject.kind = HERO_FULL_ACTIONS[i];
            localObject.category = 1;
            // Case 0 and any kind without a case leave luck untouched.
            switch (HERO_FULL_ACTIONS[i]) {
                case 1:
                    localObject.luck = 51;
                    break;
                case 2:
                    localObject.luck = 55;
                    break;
                case 0:
                    break;
            }


            menu[i] = localObject;
        }
        return menu;
    }


	/**
	 * With a null item, only kinds 2 and 8 survive, giving "Escrever uma nova mensagem" and
	 * "voltar". With category 1, kind 1 is dropped; with category 2, kind 3 is dropped. Any other
	 * category keeps all 7 entries.
	 */
	public static final ItemData2[] buildMailMenu(ItemData2 paramItem)
    {
        ObjectList localItemList = new ObjectList();
        for (int i = 0; i < MAIL_FULL_LABELS.length; i++) {
            ItemData2 localItem = new ItemData2();
            // The ItemData2 built just above is thrown away on every continue. Only entries that
            // reach the add call are kept.
            if (paramItem == null) {
                switch (MAIL_FULL_ACTIONS[i]) {
                    case 3:
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                        continue;
                }
            } else
                switch (paramItem.category) {
                    case 1:
                        if (MAIL_FULL_ACTIONS[i] == 1)
                            continue;
                        break;
                    case 2:
                        if (MAIL_FULL_ACTIONS[i] == 3) {
                            continue;
                        }
                        break;
                }


            localItem.name = MAIL_FULL_LABELS[i];
            localItem.kind = MAIL_FULL_ACTIONS[i];
            localItemList.add(localItem);
        }

        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);
        return menu;
    }


	/**
	 * Kinds 4 and 5 are mutually exclusive, so the result always holds 7 of the 9 entries. When
	 * pendingRefresh is false, kinds 4 and 5 drop and kind 3 stays. When it is true, kind 3 drops
	 * and hasChanged chooses the survivor: false keeps 4, true keeps 5.
	 */
	public static final ItemData2[] buildChatMenu(int paramInt){
		ObjectList localItemList = new ObjectList();
		for (int i = 0; i < CHAT_FULL_LABELS.length; i++) {
			if ((CHAT_FULL_ACTIONS[i] == 3) && (GameState.getInstance().pendingRefresh)) continue;
            // Kind 4 survives only when pendingRefresh is true and hasChanged is false.
            if ((CHAT_FULL_ACTIONS[i] == 4) && ((!GameState.getInstance().pendingRefresh) ||
                    ((GameState.getInstance().hasChanged) && (GameState.getInstance().pendingRefresh))))
                continue;
            // Kind 5 survives only when pendingRefresh and hasChanged are both true.
            if ((CHAT_FULL_ACTIONS[i] == 5) && ((!GameState.getInstance().pendingRefresh) ||
                    ((!GameState.getInstance().hasChanged) && (GameState.getInstance().pendingRefresh))))
                continue;
            ItemData2 localItem = new ItemData2();
            localItem.name = CHAT_FULL_LABELS[i];
            localItem.kind = CHAT_FULL_ACTIONS[i];
            localItem.category = 2;
            // Luck values are keyed by kind: 1 gives 35, 0 gives 48, 7 gives 42 and 2 gives 49.
            // Kinds 3, 4, 5, 6 and 8 get no luck value.
            switch (CHAT_FULL_ACTIONS[i]) {
                case 1:
                    localItem.luck = 35;
                    break;
                case 0:
                    localItem.luck = 48;
                    break;
                case 7:
                    localItem.luck = 42;
                    break;
                case 2:
                    localItem.luck = 49;
                }

            localItemList.add(localItem);
        }

        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);
        return menu;
    }


	/**
	 * Returns the 4 guild entries, kinds 1 to 4, each with category 6. The byte argument does not
	 * change the result.
	 */
	public static final ItemData2[] buildGuildMenu(byte paramByte)
    {
        ItemData2[] menu = new ItemData2[GUILD_FULL_LABELS.length];
        for (int i = 0; i < GUILD_FULL_LABELS.length; i++) {
            menu[i] = new ItemData2();
            menu[i].name = GUILD_FULL_LABELS[i];
            menu[i].kind = GUILD_FULL_ACTIONS[i];
            menu[i].category = 6;
        }
        return menu;
    }


	public static final ItemData2[] buildAnnounceMenu(){
		ItemData2[] menu = new ItemData2[ANNOUNCE_LABELS.length];
		for (int i = 0; i < ANNOUNCE_LABELS.length; i++) {
			menu[i] = new ItemData2();
			menu[i].name = ANNOUNCE_LABELS[i];
			menu[i].kind = ANNOUNCE_ACTIONS[i];

        }
        return menu;
    }


	public static final ItemData2[] buildShopMenu(int paramInt)
    {
        ItemData2[] menu = new ItemData2[SHOP_FULL_LABELS.length];
        for (int i = 0; i < SHOP_FULL_LABELS.length; i++) {
            menu[i] = new ItemData2();
            menu[i].name = SHOP_FULL_LABELS[i];
            menu[i].kind = SHOP_FULL_ACTIONS[i];
            menu[i].category = 4;
        }
        return menu;
    }


	/**
	 * paramItem must be non-null because its fields are read on every pass. Example: an item with
	 * category 2, mp 0 and group 1 loses index 2 (mp not positive with group 1) and index 3
	 * (category 2). That leaves indexes 0, 1, 4 and 5, which is 4 entries.
	 */
	public static final ItemData2[] buildMailActionMenu(ItemData2 paramItem){
		ObjectList localItemList = new ObjectList();
		for (int i = 0; i < MAIL_ACTION_LABELS.length; i++) {
			ItemData2 localItem = new ItemData2();
            // Category 1 removes the reply entry at index 0.
            if ((paramItem.category == 1) && (i == 0))
                continue;
            // When mp is not positive, group 0 removes both indexes 1 and 2, and group 1 removes
            // only index 2. Any other group keeps both.
            if ((paramItem.mp <= 0) && (paramItem.group == 0) && ((i == 1) || (i == 2)))
                continue;
            if ((paramItem.mp <= 0) && (paramItem.group == 1) && (i == 2))
                continue;
            // Indexes 3 and 4 are complementary: category 2 shows index 4 and hides 3, and every
            // other category shows 3 and hides 4.
            if ((paramItem.category == 2) && (i == 3)) {
                continue;
            }
            if ((paramItem.category != 2) && (i == 4)) {
                continue;
            }
            localItem.name = MAIL_ACTION_LABELS[i];
            localItem.kind = MAIL_ACTION_ACTIONS[i];
            localItemList.add(localItem);
        }

        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);
        return menu;
    }


	/**
	 * paramMail must be non-null. A mail with attachmentCount 0 loses indexes 4 and 6, giving 6
	 * entries. Any other count, negative included, keeps all 8.
	 */
	public static final ItemData2[] buildAttachMenu(MailMessage paramMail){
		ObjectList localItemList = new ObjectList();
		for (int i = 0; i < ATTACH_LABELS.length; i++) {
			ItemData2 localItem = new ItemData2();
            if ((paramMail.attachmentCount == 0) && (i == 4))
                continue;
            if ((paramMail.attachmentCount == 0) && (i == 6)) {
                continue;
            }
            localItem.name = ATTACH_LABELS[i];
            localItem.kind = ATTACH_ACTIONS[i];
            localItemList.add(localItem);
        }

        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);
        return menu;
    }


	/**
	 * Copies all 11 entries in table order without filtering. The kinds are not in index order, so
	 * the second label carries kind 12.
	 */
	public static final ItemData2[] buildFriendMenu(){
		ObjectList localItemList = new ObjectList();
		for (int i = 0; i < FRIEND_MENU_LABELS.length; i++) {
            ItemData2 localItem = new ItemData2();
            localItem.name = FRIEND_MENU_LABELS[i];
            localItem.kind = FRIEND_MENU_ACTIONS[i];
            localItemList.add(localItem);
        }

        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);
        return menu;
    }


	/**
	 * Returns 2 entries with kinds 10 and 11.
	 */
	public static final ItemData2[] buildAutoMenu(){
		ItemData2[] menu = new ItemData2[AUTO_LABELS.length];
		for (int i = 0; i < AUTO_LABELS.length; i++) {
			menu[i] = new ItemData2();
			menu[i].name = AUTO_LABELS[i];
			menu[i].kind = AUTO_ACTIONS[i];

        }
        return menu;
    }


	/**
	 * Returns null when currentTab is 0, since that case returns on the first pass before anything
	 * is added. For other tabs paramItem must be non-null, because the final check reads it for
	 * every kind 0 to 4. Example: tab 3, elem 1, id not equal to getServerTime() drops kinds 8 and
	 * 6, leaving 9 entries. Tab 1 with id equal to server time drops 5, 6, 7, 9 and then 0 to 4,
	 * leaving only kinds 8 and 10.
	 */
	public static final ItemData2[] buildPermissionMenu(ItemData2 paramItem)
    {
        GameState.getInstance();
        ObjectList localItemList = new ObjectList();
        for (int i = 0; i < GUILD_PERMISSION_LABELS.length; i++) {
            ItemData2 localItem = new ItemData2();
            // currentTab is read again on every pass, so a change during the loop would affect the
            // later entries. Tabs outside 0 to 3 skip this filter entirely.
            switch (GameState.getInstance().currentTab) {
                case 1:
                    if ((GUILD_PERMISSION_ACTIONS[i] == 5) || (GUILD_PERMISSION_ACTIONS[i] == 6) ||
                            (GUILD_PERMISSION_ACTIONS[i] == 7) || (GUILD_PERMISSION_ACTIONS[i] == 9))
                        continue;
                    break;
                case 2:
                    if ((GUILD_PERMISSION_ACTIONS[i] == 5) || (GUILD_PERMISSION_ACTIONS[i] == 6) ||
                            (GUILD_PERMISSION_ACTIONS[i] == 7) || (GUILD_PERMISSION_ACTIONS[i] == 9)) {
                        continue;
                    }
                    break;
                // In tab 3, kind 5 needs elem 1 and kind 6 needs elem 2, so at most one of them
                // appears. Both, and kind 7, also vanish when the item's id equals the server
                // time.
                case 3:
                    if (GUILD_PERMISSION_ACTIONS[i] == 8) continue;
                    if ((GUILD_PERMISSION_ACTIONS[i] == 7) && (paramItem.id == GameState.getInstance().getServerTime()))
                        continue;
                    if ((GUILD_PERMISSION_ACTIONS[i] == 5) && ((paramItem.id == GameState.getInstance().getServerTime())
                            || (paramItem.elem != 1)))
                        continue;
                    if ((GUILD_PERMISSION_ACTIONS[i] == 6) && ((paramItem.id == GameState.getInstance().getServerTime())
                            || (paramItem.elem != 2))) {
                        continue;
                    }
                    break;
                case 0:
                    return null;
            }

            // This filter applies in every tab that gets this far: an item whose id equals
            // getServerTime() loses kinds 0 to 4.
            if (((GUILD_PERMISSION_ACTIONS[i] == 0) || (GUILD_PERMISSION_ACTIONS[i] == 1) ||
                    (GUILD_PERMISSION_ACTIONS[i] == 2) || (GUILD_PERMISSION_ACTIONS[i] == 3) ||
                    (GUILD_PERMISSION_ACTIONS[i] == 4)) && (paramItem.id == GameState.getInstance().getServerTime()))
                continue;
            localItem.name = GUILD_PERMISSION_LABELS[i];
            localItem.kind = GUILD_PERMISSION_ACTIONS[i];
            localItemList.add(localItem);
        }

        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);
        return menu;
    }


	/**
	 * Returns 2 entries with kinds 0 and 10.
	 */
	public static final ItemData2[] buildSimpleMenu(){
		ItemData2[] menu = new ItemData2[OTHER_PLAYER_LABELS.length];
		for (int i = 0; i < OTHER_PLAYER_LABELS.length; i++) {
			menu[i] = new ItemData2();
			menu[i].name = OTHER_PLAYER_LABELS[i];
			menu[i].kind = OTHER_PLAYER_ACTIONS[i];

        }
        return menu;
    }


	/**
	 * Returns the 4 settings entries with category 3. The first label, "Trocar Heroi ", carries
	 * kind 4, not 0.
	 */
	public static final ItemData2[] buildSettingsMenu(int paramInt)
    {
        ItemData2[] menu = new ItemData2[SETTINGS_LABELS.length];
        for (int i = 0; i < SETTINGS_LABELS.length; i++) {
            menu[i] = new ItemData2();
            menu[i].name = SETTINGS_LABELS[i];
            menu[i].kind = SETTINGS_ACTIONS[i];
            menu[i].category = 3;
        }
        return menu;
    }


	/**
	 * Returns 2 entries with kinds 0 and 1.
	 */
	public static final ItemData2[] buildFunctionMenu(){
		ItemData2[] menu = new ItemData2[FUNCTION_LABELS.length];
		for (int i = 0; i < FUNCTION_LABELS.length; i++) {
			menu[i] = new ItemData2();
			menu[i].name = FUNCTION_LABELS[i];
			menu[i].kind = FUNCTION_ACTIONS[i];

        }
        return menu;
    }


	/**
	 * With a null item only kinds 5 and 4 ("falar" and "voltar") remain. With a non-null item,
	 * kinds 0, 1, 6 and 7 drop when category is 6, or when category is not 2 and id equals the
	 * server time, and kind 3 drops when stamp is negative. Example: category 2 with stamp -1
	 * loses only kind 3, giving 7 entries.
	 */
	public static final ItemData2[] buildSocialMenu(ItemData2 paramItem)
    {
        ObjectList localItemList = new ObjectList();
        ItemData2 localObject, localObject2 = null;

        for (int i = 0; i < ITEM_FULL_LABELS.length; i++) {

            // This null test must stay first. The tests below read paramItem only for kinds it has
            // already removed, or after a kind test that short-circuits, so a null item never
            // reaches a field access.
            if ((paramItem == null) && ((ITEM_FULL_ACTIONS[i] == 6) || (ITEM_FULL_ACTIONS[i] == 0) || (ITEM_FULL_ACTIONS[i] == 1) ||
                    (ITEM_FULL_ACTIONS[i] == 2) || (ITEM_FULL_ACTIONS[i] == 3) || (ITEM_FULL_ACTIONS[i] == 7)))
                continue;
            if ((((ITEM_FULL_ACTIONS[i] == 0) || (ITEM_FULL_ACTIONS[i] == 1))
                    || (ITEM_FULL_ACTIONS[i] == 6) || (ITEM_FULL_ACTIONS[i] == 7))
                    && ((paramItem.category == 6) || (

                    (paramItem.category != 2) && (paramItem.id == GameState.getInstance().getServerTime())))) continue;
            // A stamp of 0 or more keeps kind 3; only a negative stamp removes it.
            if ((ITEM_FULL_ACTIONS[i] == 3) && (paramItem.stamp < 0L))
                continue;
            localObject = new ItemData2();
            localObject.name = ITEM_FULL_LABELS[i];
            localObject.kind = ITEM_FULL_ACTIONS[i];
            localItemList.add(localObject);
        }

        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);
        return menu;
    }


	/**
	 * A paramByte of 38 removes kind 1 ("comparar"), giving 2 entries. Any other value gives all
	 * 3.
	 */
	public static final ItemData2[] buildEquipMenu(byte paramByte){
		ObjectList localItemList = new ObjectList();
		ItemData2 localItem, localItem2 = null;

        for (int i = 0; i < ARMOR_ACTIONS.length; i++) {
            if ((ARMOR_ACTIONS[i] == 1) && (paramByte == 38))
                continue;
            localItem = new ItemData2();
            localItem.name = ARMOR_LABELS[i];
            localItem.kind = ARMOR_ACTIONS[i];
            localItemList.add(localItem);
        }

        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);
        return menu;
    }


	/**
	 * Returns 2 entries with kinds 0 and 1.
	 */
	public static final ItemData2[] buildLinkMenu(){
		ItemData2[] menu = new ItemData2[RING_LABELS.length];
		for (int i = 0; i < RING_LABELS.length; i++) {
			menu[i] = new ItemData2();
			menu[i].name = RING_LABELS[i];
			menu[i].kind = RING_ACTIONS[i];

        }
        return menu;
    }


	/**
	 * An entry is kept only when it reaches the final else. Kinds 9 and 10 are hidden for every
	 * paramByte, and kind 3 matches no branch, so "voltar" is always kept. Each other kind appears
	 * only for its listed station values. For example, 1 gives "depósito" and "voltar", and 30
	 * gives "vincular" and "voltar". A value listed for no kind gives "voltar" alone.
	 */
	public static final ItemData2[] buildCraftMenu(byte paramByte){
		ObjectList localItemList = new ObjectList();
		for (int i = 0; i < CRAFT_FULL_LABELS.length; i++) {
			// Each empty branch hides an action that this station type does not offer
			if ((CRAFT_FULL_ACTIONS[i] == 0) && (paramByte != 1) && (paramByte != 22)) {  }
            else if ((CRAFT_FULL_ACTIONS[i] == 1) && (paramByte != 2) && (paramByte != 18) && (paramByte != 23)) {  }
            else if ((CRAFT_FULL_ACTIONS[i] == 2) && (paramByte != 4) && (paramByte != 20)) {  }
            else if ((CRAFT_FULL_ACTIONS[i] == 8) && (paramByte != 6)) {  }
            else if ((CRAFT_FULL_ACTIONS[i] == 11) && (paramByte != 10)) {  }
            else if ((CRAFT_FULL_ACTIONS[i] == 12) && (paramByte != 35)) {  }
            else if ((CRAFT_FULL_ACTIONS[i] == 9) || (CRAFT_FULL_ACTIONS[i] == 10)) {  }
            else if ((CRAFT_FULL_ACTIONS[i] == 4) && (paramByte != 5)) {  }
            else if ((CRAFT_FULL_ACTIONS[i] == 5) && (paramByte != 15)) {  }
            else if ((CRAFT_FULL_ACTIONS[i] == 6) && (paramByte != 16)) {  }
            else if ((CRAFT_FULL_ACTIONS[i] == 7) && (paramByte != 14)) {  }
            else if ((CRAFT_FULL_ACTIONS[i] == 13) && (paramByte != 29)) {  }
            else if ((CRAFT_FULL_ACTIONS[i] == 15) && (paramByte != 31)) {  }
            else if ((CRAFT_FULL_ACTIONS[i] == 14) && (paramByte != 30) && (paramByte != 33)) {  }
            else if ((CRAFT_FULL_ACTIONS[i] == 16) && (paramByte != 32)) {
            }
            else {
                // The branches above each test a different kind, so their order does not change
                // which entries are kept.
                ItemData2 localItem = new ItemData2();
                localItem.name = CRAFT_FULL_LABELS[i];
                localItem.kind = CRAFT_FULL_ACTIONS[i];
                localItemList.add(localItem);
            }
        }

        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);
        return menu;
    }


	/**
	 * Keeps kinds 9, 10 and 3 in table order: the two entries buildCraftMenu always hides,
	 * followed by "voltar". That makes 3 entries.
	 */
	public static ItemData2[] buildCraftFilterMenu(){
		ObjectList localItemList = new ObjectList();
		for (int i = 0; i < CRAFT_FULL_LABELS.length; i++) {
			if ((CRAFT_FULL_ACTIONS[i] == 9) || (CRAFT_FULL_ACTIONS[i] == 10) || (CRAFT_FULL_ACTIONS[i] == 3)) {
				ItemData2 localItem = new ItemData2();
                localItem.name = CRAFT_FULL_LABELS[i];
                localItem.kind = CRAFT_FULL_ACTIONS[i];
                localItemList.add(localItem);
            }
        }
        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);
        return menu;
    }


	/**
	 * Returns 2 entries from the BUFF tables, with kinds 0 and 1.
	 */
	public static final ItemData2[] buildBuyMenu(){
		ItemData2[] menu = new ItemData2[BUFF_LABELS.length];
		for (int i = 0; i < BUFF_LABELS.length; i++) {
			menu[i] = new ItemData2();
			menu[i].name = BUFF_LABELS[i];
			menu[i].kind = BUFF_ACTIONS[i];

        }
        return menu;
    }


	/**
	 * Returns 7 entries with category 5. Kind comes from HELP_ACTIONS and count from HELP_TAGS, so
	 * the first entry has kind 6 and count 0, and the second has kind 0 and count 10001. The
	 * argument does not change the result.
	 */
	public static final ItemData2[] buildHelpMenu(int paramInt){
		ItemData2[] menu = new ItemData2[HELP_LABELS.length];
		for (int i = 0; i < menu.length; i++) {
			menu[i] = new ItemData2();
            menu[i].name = HELP_LABELS[i];
            menu[i].kind = HELP_ACTIONS[i];
            menu[i].category = 5;
            menu[i].count = HELP_TAGS[i];

        }
        return menu;
    }


	/**
	 * The array is sized from BLOCK_MENU_ACTIONS, so BLOCK_MENU_LABELS must be at least as long.
	 * Returns 4 entries with kinds 0, 13, 14 and 7.
	 */
	public static final ItemData2[] buildDeleteListMenu(){
		ItemData2[] menu = new ItemData2[BLOCK_MENU_ACTIONS.length];
		for (int i = 0; i < menu.length; i++) {
			menu[i] = new ItemData2();
			menu[i].name = BLOCK_MENU_LABELS[i];
			menu[i].kind = BLOCK_MENU_ACTIONS[i];

        }
        return menu;
    }


	/**
	 * Tabs 1, 2 and 3 keep all 10 entries. Any other tab drops kind 4, which sits at index 5,
	 * giving 9 entries.
	 */
	public static final ItemData2[] buildFriendListMenu(){
		GameState.getInstance();
		ObjectList localItemList = new ObjectList();
		for (int i = 0; i < FRIEND_TYPE_LABELS.length; i++) {
			ItemData2 localItem=new ItemData2(),localItem2 = null;
			switch (GameState.getInstance().currentTab) {
                case 1:
                case 2:
                case 3:
                    break;
                // The default branch also covers tab 0 and any unexpected value, so only those
                // three tabs show kind 4.
                default:
                    if (FRIEND_TYPE_ACTIONS[i] == 4)
                            continue;
            }

            localItem = new ItemData2();
            localItem.name = FRIEND_TYPE_LABELS[i];
            localItem.kind = FRIEND_TYPE_ACTIONS[i];
            localItemList.add(localItem);
        }

        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);

        return menu;
    }


	/**
	 * Keeps only kinds 5 and 7 from the friend tables, which are "amigo" and "voltar", in that
	 * order.
	 */
	public static final ItemData2[] buildBlockListMenu(){
		ObjectList localItemList = new ObjectList();
		for (int i = 0; i < FRIEND_TYPE_LABELS.length; i++){
			ItemData2 localItem = new ItemData2();
            if ((FRIEND_TYPE_ACTIONS[i] != 5) && (FRIEND_TYPE_ACTIONS[i] != 7))
                continue;
            localItem.name = FRIEND_TYPE_LABELS[i];
            localItem.kind = FRIEND_TYPE_ACTIONS[i];
            localItemList.add(localItem);
        }

        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);
        return menu;
    }


	/**
	 * paramItem must be non-null. Its visible flag picks exactly one of kinds 11 and 12: true
	 * keeps "destravar" and false keeps "Bloqueio". Either way the result has 5 entries.
	 */
	public static final ItemData2[] buildBlockMenu(ItemData2 paramItem)
    {
        ObjectList localItemList = new ObjectList();
        ItemData2 localObject = null;

        for (int i = 0; i < PRIVATE_MENU_ACTIONS.length; i++) {

            if ((PRIVATE_MENU_ACTIONS[i] == 11) && (paramItem.visible))
                continue;
            if ((PRIVATE_MENU_ACTIONS[i] == 12) && (!paramItem.visible))
                continue;
            localObject = new ItemData2();
            localObject.name = PRIVATE_MENU_LABELS[i];
            localObject.kind = PRIVATE_MENU_ACTIONS[i];
            localItemList.add(localObject);
        }

        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);
        return menu;
    }


	/**
	 * With paramByte 17, kind 1 appears only when paramBoolean is true. With 21 or 22, kind 2 is
	 * always dropped and kind 1 follows the same flag, so 21 with false leaves only kind 3. Any
	 * other value keeps all 3 entries.
	 */
	public static final ItemData2[] buildDetailMenu(byte paramByte,boolean paramBoolean){
		ObjectList localItemList = new ObjectList();
		ItemData2 localObject, localObject2 = null;

        for (int i = 0; i < UNIT_MENU_ACTIONS.length; i++) {

            if (paramByte == 17) {
                if ((UNIT_MENU_ACTIONS[i] == 1) && (!paramBoolean))
                    continue;
            }
            else if (((paramByte == 21) || (paramByte == 22)) &&
                    (((UNIT_MENU_ACTIONS[i] == 1) && (!paramBoolean)) ||
                            (UNIT_MENU_ACTIONS[i] == 2))) {
                // Reached only for paramByte 21 or 22. Kind 3 never matches, so it is kept in
                // every case.
                continue;
            }
            localObject = new ItemData2();
            localObject.name = UNIT_MENU_LABELS[i];
            localObject.kind = UNIT_MENU_ACTIONS[i];
            localItemList.add(localObject);
        }

        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);
        return menu;
    }


	/**
	 * paramByte 0, 1 and 2 each hide one kind (1, 2 and 3 respectively). Any other value keeps all
	 * 5 entries. Example: 1 keeps kinds 4, 0, 1 and 3, so "ver" comes first.
	 */
	public static final ItemData2[] buildGuildSetMenu(byte paramByte){
		ObjectList localItemList = new ObjectList();
		for (int i = 0; i < SOCIETY_SETTINGS_ACTIONS.length; i++) {
			if (((paramByte == 0) && (SOCIETY_SETTINGS_ACTIONS[i] == 1)) || ((paramByte == 1) && (SOCIETY_SETTINGS_ACTIONS[i] == 2)) ||
                    ((paramByte == 2) && (SOCIETY_SETTINGS_ACTIONS[i] == 3))) {  }
            else
            {
                ItemData2 localItem = new ItemData2();
                localItem.name = SOCIETY_SETTINGS_LABELS[i];
                localItem.kind = SOCIETY_SETTINGS_ACTIONS[i];
                localItemList.add(localItem);
            }
        }
        ItemData2[] menu = new ItemData2[localItemList.size()];
        localItemList.copyInto(menu);
        return menu;
    }


	/**
	 * The array is sized from RESTORE_ACTIONS, so RESTORE_LABELS must be at least as long. The
	 * last entry, "voltar", carries kind 6.
	 */
	public static final ItemData2[] buildRestoreMenu(){
		ItemData2[] menu = new ItemData2[RESTORE_ACTIONS.length];
		for (int i = 0; i < menu.length; i++) {
			menu[i] = new ItemData2();
			menu[i].name = RESTORE_LABELS[i];
			menu[i].kind = RESTORE_ACTIONS[i];

        }
        return menu;
    }


	/**
	 * Returns 2 entries with kinds 0 and 1, sized from SELECT_ACTIONS.
	 */
	public static final ItemData2[] buildSelectMenu(){
		ItemData2[] menu = new ItemData2[SELECT_ACTIONS.length];
		for (int i = 0; i < menu.length; i++) {
			menu[i] = new ItemData2();
			menu[i].name = SELECT_LABELS[i];
			menu[i].kind = SELECT_ACTIONS[i];

        }
        return menu;
    }


	/**
	 * Returns 2 entries with kinds 4 and 5, not 0 and 1.
	 */
	public static final ItemData2[] buildDetermineMenu(){
		ItemData2[] menu = new ItemData2[ENCHANT_LABELS.length];
		for (int i = 0; i < ENCHANT_LABELS.length; i++) {
			menu[i] = new ItemData2();
			menu[i].name = ENCHANT_LABELS[i];
			menu[i].kind = ENCHANT_ACTIONS[i];

        }
        return menu;
    }


	/**
	 * Returns 4 entries with kinds 1 to 4 in label order.
	 */
	public static final ItemData2[] buildRepairMenu(){
		ItemData2[] menu = new ItemData2[UPGRADE_LABELS.length];
		for (int i = 0; i < UPGRADE_LABELS.length; i++) {
			menu[i] = new ItemData2();
			menu[i].name = UPGRADE_LABELS[i];
			menu[i].kind = UPGRADE_ACTIONS[i];

        }
        return menu;
    }
}
