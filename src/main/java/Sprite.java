/**
 * In interact, positions are split into cells 65536 wide.
 */
public class Sprite {
	//Posicao anterior
	public int		prevX;
	public int		prevY;
	//Rotacao anterior
	public int		prevAnimPhase;
	//Posicao atual
	public int		posX;
	public int		posY;
	//Velocidade em X e Y
	public int		speedX;
	public int		vely;
	//Ultima velocidade em X diferente de zero
	public int		facing;
	//Rotacao (0..4095)
	public int		animPhase;
	//Largura e altura
	public int		width;
	public int		height;
	//Apoiado no chao
	public boolean	onGround;
	//Bateu a cabeca em algum lugar
	public boolean	onCeiling;
	//Sprite sobre a qual esta esta sprite
	public Sprite	platform;
	private int		platformOffset;
	public int		lives;
	public int		hurtTimer;
	//Posicao inicial
	private int		ini_x;
	private int		ini_y;
	//Posicao de destino
	private int		tox;
	private int		toy;
	public int		delay;
	//Momento da ultima troca de direcao
	private int		tempo;
	//Lados solidos (1 esquerda, 2 direita, 8 baixo)
	public int		solid;
	public int		flags;
	public int		state;
	public int		stateTime;
	public int		counter;
	public int		kind;
	public int		index;

	public void enterBonus() {
		// update counts stateTime down from 500 and then moves to state 22.
		state = 21;
		stateTime = 500;
	}

	public void leaveBonus() {
		state = 0;
	}

	//Coloca a sprite para ir de um ponto a outro
	public void initPlatform(int flags, int pos_x, int pos_y, int tox, int toy, int ll, int hh, int solid, int speed, int delay) {
		init(pos_x, pos_y, ll, hh, 0);
		this.flags = flags;
		this.tox = tox;
		this.toy = toy;
		tempo = 0;
		this.delay = delay;
		this.solid = solid;
		// Shifting down 12 bits before squaring keeps the products inside int. Example:
		// differences of 3<<12 and 4<<12 give 3 and 4, sqrt(25<<12)>>12 = 5, so speedX = speed*3/5.
		int diffx = tox - pos_x >> 12;
		int diffy = toy - pos_y >> 12;
		int dist = FixedMath.sqrt(diffx * diffx + diffy * diffy << 12) >> 12;
		speedX = 0;
		vely = 0;
		// A zero distance leaves the sprite still and avoids division by zero.
		if(dist > 0) {
			speedX = speed * diffx / dist;
			vely = speed * diffy / dist;
		}
	}

	//Carrega a sprite
	public void init(int pos_x, int pos_y, int ll, int hh, int lives) {
		// Passing -1 keeps the current lives.
		if(lives != -1)
			this.lives = lives;
		hurtTimer = 0;
		onGround = false;
		onCeiling = false;
		// Type 3 starts out resting, 512 above the given position.
		if(kind == 3) {
			onGround = true;
			pos_y -= 512;
		}
		this.posX = pos_x;
		this.posY = pos_y;
		ini_x = pos_x;
		ini_y = pos_y;
		prevX = pos_x;
		prevY = pos_y;
		speedX = 0;
		vely = 0;
		facing = 0;
		stateTime = 0;
		width = ll;
		height = hh;
		platform = null;
		state = 0;
	}

	//Move uma plataforma entre a posicao inicial e o destino
	public void move(int dt, int bottom) {
		prevX = posX;
		prevY = posY;
		switch(state) {
			case -1: {
				// In state -1 the sprite falls. Gravity adds 1024000 per second, capped at 614400.
				// Each step moves at most 0x10000, and reaching bottom sets state -2.
				vely += 1024000 * dt / 1000;
				if(vely > 614400)
					vely = 614400;
				int k = vely * dt / 1000;
				if(k > 0x10000)
					k = 0x10000;
				posY += k;
				if(posY >= bottom) {
					state = -2;
					return;
				}
				break;
			}
			case 10:
				// State 10 is the countdown set by triggerFall. While it runs, it falls through to
				// case 0 and the platform keeps following its path.
				hurtTimer -= dt;
				if(hurtTimer <= 0) {
					state = -1;
					return;
				}
			case 0: {
				// After each reversal the platform waits delay time units before moving.
				if(Main.instance.time - tempo < delay)
					return;
				int k = vely * dt / 1000;
				if(k > 0x10000)
					k = 0x10000;
				if(k < -0x10000)
					k = -0x10000;
				posY += k;
				int m = speedX * dt / 1000;
				if(m > 0x10000)
					m = 0x10000;
				if(m < -0x10000)
					m = -0x10000;
				posX += m;
				// Clamping to the endpoints lets the equality test below detect arrival exactly.
				// Without it the platform would overshoot and never reverse.
				if(speedX > 0) {
					int limit = max(ini_x, tox);
					if(posX > limit)
						posX = limit;
				} else if(speedX < 0) {
					int limit = min(ini_x, tox);
					if(posX < limit)
						posX = limit;
				}
				if(vely > 0) {
					int limit = max(ini_y, toy);
					if(posY > limit)
						posY = limit;
				} else if(vely < 0) {
					int limit = min(ini_y, toy);
					if(posY < limit)
						posY = limit;
				}
				if(posX == ini_x && posY == ini_y || posX == tox && posY == toy) {
					tempo = Main.instance.time;
					speedX = -speedX;
					vely = -vely;
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	//Move a sprite durante o jogo
	public void update(int dt) {
		// State 20 waits for warpTo. During the last 1000 of the delay the sprite is held at the
		// target, and when the delay runs out normal updates resume.
		if(state == 20) {
			delay -= dt;
			if(delay < 1000) {
				posX = tox;
				posY = toy;
			}
			if(delay > 0)
				return;
			state = 0;
		}
		if(state == 21 && stateTime > 0) {
			stateTime -= dt;
			if(stateTime <= 0)
				state = 22;
		}
		if(hurtTimer > 0)
			hurtTimer -= dt;
		prevX = posX;
		prevY = posY;
		prevAnimPhase = animPhase;
		if(speedX != 0)
			facing = speedX;
		// While riding another sprite, it follows that sprite at offset platformOffset, which
		// grows with its own speedX. Leaving the carrier's horizontal span drops the link.
		if(platform == null) {
			if(!onGround) {
				vely += 1024000 * dt / 1000;
				if(vely > 614400)
					vely = 614400;
			} else
			if(onCeiling) {
				if(vely < 0)
					vely = 0;
			} else {
				vely = 0;
			}
			// Each step moves at most 0x10000 either way, whatever dt is.
			int k = vely * dt / 1000;
			if(k > 0x10000)
				k = 0x10000;
			if(k < -0x10000)
				k = -0x10000;
			posY += k;
			int m = speedX * dt / 1000;
			if(m > 0x10000)
				m = 0x10000;
			if(m < -0x10000)
				m = -0x10000;
			posX += m;
		} else {
			platformOffset += speedX * dt / 1000;
			posX = platform.posX + platformOffset;
			posY = platform.posY - height;
			if(posX + width - 1 < platform.posX)
				platform = null;
			else
			if(posX > platform.posX + platform.width - 1)
				platform = null;
		}
		// Both branches give 0x4000, so kind does not change the spin.
		int spin = 0x4000;
		if(kind != 0)
			spin = 0x4000;
		if(speedX < 0)
			spin = -spin;
		int a;
		// The animPhase advances in proportion to speedX and dt, then wraps into 0..4095.
		for(a = animPhase + spin * dt / 1000 * speedX / 286720; a >= 0x1000; a -= 0x1000) {
		}
		for(; a < 0; a += 0x1000) {
		}
		animPhase = a;
	}

	//Segura a sprite no limite da fase
	public void clampTo(int minX, int minY, int maxX, int maxY){
		// Hitting an edge zeroes velocity on that axis. Only the bottom edge marks the sprite as
		// grounded.
		if(posX < minX){
			posX = minX;
			speedX = 0;
		}else
		if(posX > (maxX - width))
		{
			posX = (maxX - width);
			speedX = 0;
		}
		if(posY < minY){
			posY = minY;
			vely = 0;
		}else
		if(posY > (maxY - height))
		{
			posY = (maxY - height);
			vely = 0;
			onGround = true;
		}
	}

	//Empurra a outra sprite para fora dos lados solidos desta
	public boolean pushes(Sprite other) {
		if(solid == 0)
			return false;
		boolean overlapY = true;
		boolean hit = false;
		if(other.posY > posY + height - 1)
			overlapY = false;
		else
		if(other.posY + other.height - 1 < posY)
			overlapY = false;
		if(overlapY) {
			// A side push needs the other sprite to have been fully outside on the previous frame,
			// so one already overlapping is not pushed.
			if((solid & 1) != 0 && other.posX + other.width > posX && other.prevX + other.width <= prevX) {
				other.stopRight(posX - 1);
				hit = true;
			}
			if((solid & 2) != 0 && other.posX <= posX + width - 1 && other.prevX > prevX + width - 1) {
				other.stopLeft(posX + width);
				hit = true;
			}
		}
		// The bottom edge only stops a sprite that is airborne and was below it on the previous
		// frame.
		if((solid & 8) != 0 && !other.onGround) {
			boolean overlapX = true;
			if(other.posX > posX + width - 1)
				overlapX = false;
			else
			if(other.posX + other.width - 1 < posX)
				overlapX = false;
			if(overlapX && other.posY <= posY + height - 1 && other.prevY > prevY + height - 1) {
				other.bumpHead(posY + height);
				hit = true;
			}
		}
		return hit;
	}

	//Coloca esta sprite em cima de outra se caiu sobre ela
	public void checkPlatform(Sprite carrier) {
		if(posX + width - 1 < carrier.posX) return;
		if(posX > carrier.posX + carrier.width - 1) return;
		if(posY + height < carrier.posY) return;
		// The previous feet must have been at or above the previous top, so rising through the
		// sprite does not land on it.
		if(prevY + height > carrier.prevY) return;
		// land clears platform and sets onGround, so both must be set after it.
		land(carrier.posY - 1);
		onGround = false;
		platform = carrier;
		platformOffset = posX - carrier.posX;
		carrier.triggerFall();
	}

	public void jump(int vy) {
		// Nothing happens while onCeiling is set.
		if(!onCeiling) {
			platform = null;
			onGround = false;
			vely = vy;
		}
	}

	//Reaparece no ponto dado depois do tempo de espera
	public void warpTo(int x, int y, int delay) {
		tox = x;
		toy = y;
		state = 20;
		this.delay = delay;
		speedX = 0;
		onCeiling = false;
		// -450<<10 is -460800.
		jump(-450 << 10);
	}

	//Plataformas com o bit 1 caem quando pisadas
	private void triggerFall() {
		// Only an idle platform starts to fall, 300 later.
		if((flags & 1) != 0 && state == 0) {
			state = 10;
			hurtTimer = 300;
		}
	}

	//Posiciona a sprite com os pes na altura dada
	public void land(int bottom){
		platform = null;
		// Example: bottom 100 and height 10 give posY 91, so the last row is 100.
		posY = bottom - (height - 1);
		vely = 0;
		onGround = true;
	}
	
	//Corrige o que foi requerido (se a sprite atravessou o teto)
	public void bumpHead(int y){
		posY = y;
		if(vely < 0)
			vely = 0;
		onCeiling = true;
	}

	//Corrige XEsquerda
	public void stopLeft(int x){
		posX = x;
		if(speedX < 0)
			speedX = 0;
		// Keeps the riding offset matching the corrected position, or the next update would snap
		// the sprite back.
		if(platform != null)
		{
			platformOffset = posX - platform.posX;
		}
	}

	//Corrige XDireita
	public void stopRight(int x){
		// x is the rightmost column the sprite may occupy.
		posX = x - (width - 1);
		if(speedX > 0)
			speedX = 0;
		if(platform != null){
			platformOffset = posX - platform.posX;
		}
	}

	//Comportamento dos inimigos
	public void interact(int dt, GameScene map, Sprite player) {
		boolean turn = false;
		// Type 3 starts shaking when the player is within 98304 horizontally. After 800 it stops
		// resting and falls, and below the map it gets state -2.
		if(kind == 3) {
			int dist = player.posX - posX;
			if(dist < 0)
				dist = -dist;
			if(onGround) {
				if(stateTime > 0) {
					stateTime += dt;
					posX = ini_x + Main.random() % 682 - 341;
					posY = ini_y + Main.random() % 682 - 341;
					if(stateTime > 800)
						onGround = false;
				} else if(dist < 98304) {
					stateTime = 1;
				}
			}
			if(posY > map.maxScrollY)
				state = -2;
			return;
		}
		switch(state) {
			case 0:
				// States 1 and 2 walk left and right. A walker starts left once it is on the
				// ground.
				if(onGround) {
					state = 1;
					speedX = -122880;
				}
				break;
			case 1: {
				int ground = map.getFloorY(posX, posY + height);
				int wall = map.getWallLeft(posX - 1, posY + height - 1);
				// It turns at a drop or a wall and snaps to a cell boundary. Example: posX 70000
				// becomes 131072.
				if(ground > posY + height) {
					turn = true;
					posX = (posX / 65536 + 1) * 65536;
				} else if(wall >= posX - 1) {
					turn = true;
					posX = ((posX - 1) / 65536 + 1) * 65536;
				}
				if(turn) {
					state = 2;
					speedX = 122880;
				}
				break;
			}
			case 2: {
				int ground = map.getFloorY(posX + width - 1, posY + height);
				int wall = map.getWallRight(posX + width, posY + height - 1);
				if(ground > posY + height) {
					turn = true;
					posX = ((posX + width - 1) / 65536 - 1) * 65536;
				} else if(wall <= posX + width) {
					turn = true;
					posX = ((posX + width) / 65536 - 1) * 65536;
				}
				if(turn) {
					state = 1;
					speedX = -122880;
				}
				break;
			}
			default:
				break;
		}
		// Type 2 checks every 2000 whether there is room above. If so it stops for 500, then
		// jumps. States 3 and 5 follow leftward walking, 4 and 6 rightward, and landing resumes
		// that direction.
		if(kind == 2) {
			stateTime += dt;
			switch(state) {
				case 1:
				case 2:
					if(stateTime >= 2000) {
						int ceiling = map.getCeilingY(posX, posY - 1);
						int ceilingRight = map.getCeilingY(posX + width - 1, posY - 1);
						if(ceilingRight > ceiling)
							ceiling = ceilingRight;
						if(posY - 1 > ceiling) {
							stateTime = 0;
							speedX = 0;
							if(state == 1) {
								state = 3;
								return;
							}
							state = 4;
							return;
						}
					}
					break;
				case 3:
				case 4:
					if(stateTime >= 500) {
						jump(-450560);
						if(state == 3) {
							state = 5;
							return;
						}
						state = 6;
						return;
					}
					break;
				case 5:
					if(onGround) {
						state = 1;
						speedX = -122880;
						stateTime = 0;
						return;
					}
					break;
				case 6:
					if(onGround) {
						state = 2;
						speedX = 122880;
						stateTime = 0;
						return;
					}
					break;
				default:
					break;
			}
		}
	}

	//Tira uma vida e da um pulo para tras
	public void hit() {
		// Dead sprites and those within the 3000 recovery time take no damage.
		if(state == -1)
			return;
		if(hurtTimer > 0)
			return;
		lives--;
		if(lives < 0) {
			state = -1;
			onCeiling = false;
		} else {
			hurtTimer = 3000;
		}
		// Knockback keeps about a quarter of the horizontal speed.
		speedX >>= 2;
		int vy;
		switch(kind) {
			case 0:
				vy = -409600;
				break;
			case 1:
				vy = -225280;
				break;
			default:
				vy = -225280;
				break;
		}
		jump(vy);
	}

	//Detecta as colisoes
	public boolean intersects(Sprite s){
		// Edges are inclusive at width-1 and height-1, so boxes that only touch do not intersect.
		if(posX > s.posX + s.width - 1)
			return false;
		if(posX + width - 1 < s.posX)
			return false;
		if(posY > s.posY + s.height - 1)
			return false;
		if(posY + height - 1 < s.posY)
			return false;
		return true;
	}

	private int max(int a, int b) {
		if(a > b)
			return a;
		return b;
	}

	private int min(int a, int b) {
		if(a < b)
			return a;
		return b;
	}
}
